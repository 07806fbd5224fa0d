#!/usr/bin/env bash
# Stand-in for the host's upload screen, which is not available: it stores a list file and its
# file row as uploaded (Status 1), so that BL_GetUnprocessedFile hands it to the update thread.
# Usage: stubs/upload.sh CFAC <zip> | OFAC <bulletin>
set -euo pipefail
case "${1:-}" in
	CFAC|OFAC) ;;
	*) echo "usage: stubs/upload.sh CFAC <zip> | OFAC <bulletin>" >&2; exit 2 ;;
esac
data=$(od -An -tx1 -v "$2" | tr -d ' \n')
cd "$(dirname "$0")/.."
mariadb --defaults-file=/dev/null --socket=target/mariadb/mariadb.sock -uroot blacklist <<SQL
INSERT INTO BL$1File (Status) VALUES (1);
INSERT INTO BL$1FileData (FileId, Data) VALUES (LAST_INSERT_ID(), 0x$data);
SELECT LAST_INSERT_ID() AS FileId;
SQL
