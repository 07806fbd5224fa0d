-- Stand-in for what the host payment system and the Sybase server provide in the database, which
-- is not available: the Sybase built-ins, the host's tables and procedures, and the rows for the
-- login that config/tfpproperties names. MariaDB SQL; db/start.sh loads it after db/schema.sql.

CREATE TABLE hPLUSUser (hPLUSUser VARCHAR(80) PRIMARY KEY, SUserId INT NOT NULL, Country INT NOT NULL);
CREATE TABLE ParameterGlobal (
	ProgramName VARCHAR(60) NOT NULL,
	ParameterName VARCHAR(60) NOT NULL,
	ParameterValue VARCHAR(255) NOT NULL,
	Country INT NOT NULL
);
CREATE TABLE FMParameter_1 (BLExclusionTextEnabled INT NOT NULL);
CREATE TABLE FMFIOffice (InstitutionId INT PRIMARY KEY, BICCode VARCHAR(11) NOT NULL);
CREATE TABLE FMFIOfficeRMA (HeadOffice INT NOT NULL, Status INT NOT NULL, DDReviewedDate DATETIME, StatusDate DATETIME, ExpiryDate DATETIME);
CREATE TABLE hPLUSSystemSerial (SerialFor VARCHAR(60) PRIMARY KEY, SerialNo INT NOT NULL);

-- Entry tables of the host's transactions
CREATE TABLE E_2222162 (Action CHAR(1), Token VARCHAR(100), Status INT);
CREATE TABLE E_2222166 (Action CHAR(1), Abbreviation VARCHAR(100), TFPToken VARCHAR(100), Status INT);
CREATE TABLE E_2222168 (MatchText VARCHAR(255), MatchRule VARCHAR(255), Action CHAR(1), Status INT, Entities TEXT);
CREATE TABLE E_2222180 (HeadOffice INT, Action INT, DDReviewedDate DATETIME, StatusDate DATETIME, ExpiryDate DATETIME, Status INT);
CREATE TABLE E_2222199 (MatchText VARCHAR(255), Action CHAR(1), Status INT, Entities TEXT);
CREATE TABLE E_2222245 (TokenId INT, FileId INT, DictionaryId INT, EntityNumber INT, Status INT, Action INT);
CREATE TABLE E_2222247 (SUserId INT, FileId INT);
CREATE TABLE E_2222249 (FileId INT);
CREATE TABLE E_2222358 (StopCombination VARCHAR(255), MatchText VARCHAR(255), Action INT, Status INT, Entities TEXT);

DELIMITER //

-- Sybase built-ins
CREATE FUNCTION suser_name() RETURNS VARCHAR(80) NO SQL
	RETURN SUBSTRING_INDEX(USER(), '@', 1) //

CREATE FUNCTION suser_id() RETURNS INT READS SQL DATA
	RETURN (SELECT u.SUserId FROM hPLUSUser u WHERE u.hPLUSUser = suser_name()) //

-- Changes the caller's own password
CREATE PROCEDURE sp_password(CallerPassword VARCHAR(80), NewPassword VARCHAR(80)) SQL SECURITY INVOKER
BEGIN
	SET @sp_password = CONCAT('SET PASSWORD = PASSWORD(', QUOTE(NewPassword), ')');
	PREPARE change_password FROM @sp_password;
	EXECUTE change_password;
	DEALLOCATE PREPARE change_password;
END //

-- Records the version of the loaded TFP file, or raises the upload-error alert
CREATE PROCEDURE FM_UpdateBLStatus(TFPFileVersion VARCHAR(14), UploadError INT)
BEGIN
	IF TFPFileVersion IS NOT NULL THEN
		UPDATE BLParameter p SET p.TFPFileVersion = TFPFileVersion;
	END IF;
	IF UploadError IS NOT NULL THEN
		UPDATE BLParameter p SET p.UploadError = UploadError;
	END IF;
END //

CREATE PROCEDURE FM_CleanBLTables()
	DELETE FROM BLExclusionTokenMatch //

-- The next serial number for the key
CREATE PROCEDURE hPLUSSystemGenerator(xFor VARCHAR(60), OUT xSerialNo INT)
BEGIN
	INSERT INTO hPLUSSystemSerial VALUES (xFor, 1) ON DUPLICATE KEY UPDATE SerialNo = SerialNo + 1;
	SELECT s.SerialNo INTO xSerialNo FROM hPLUSSystemSerial s WHERE s.SerialFor = xFor;
END //

DELIMITER ;

-- The login of config/tfpproperties and where its clients find the processor
INSERT INTO hPLUSUser VALUES ('bluser', 1, 1);
INSERT INTO ParameterGlobal VALUES
	('hPLUS-PAYMENT-SYSTEM', 'BLProcessorIP', '127.0.0.1', 1),
	('hPLUS-PAYMENT-SYSTEM', 'BLProcessorPort', '7700', 1);
INSERT INTO FMParameter_1 VALUES (1);
