-- The blacklist service's own tables, procedures and functions, and the configuration rows that
-- a start needs. MariaDB SQL; db/start.sh loads it into the database blacklist.

-- Dictionaries and their classes
CREATE TABLE BLDictionary (
	Code VARCHAR(10) PRIMARY KEY,
	UpdateProcessor VARCHAR(255) NOT NULL DEFAULT '',
	SearchProcessor VARCHAR(255) NOT NULL DEFAULT '',
	ClientProcessor VARCHAR(255) NOT NULL DEFAULT '',
	Status INT NOT NULL DEFAULT 0
);

CREATE TABLE BLParameter (
	Country INT PRIMARY KEY,
	ExclusionDBStatus INT NOT NULL DEFAULT 0,
	TFPFileVersion VARCHAR(14),
	UploadError INT NOT NULL DEFAULT 0
);

CREATE TABLE BLFuzzyParameter (
	DoubleMetaphone INT NOT NULL,
	RefinedSoundex INT NOT NULL,
	ReverseSoundex INT NOT NULL,
	LeveshteinMin INT NOT NULL,
	LeveshteinFuzzy INT NOT NULL,
	DoubleMetaphoneFuzzy INT NOT NULL,
	DoubleMetaphoneLevenshteinCombo INT NOT NULL,
	RefinedSoundexFuzzy INT NOT NULL,
	RefinedSoundexLevenshteinCombo INT NOT NULL,
	ReverseSoundexLevenshteinCombo INT NOT NULL
);

CREATE TABLE BlacklistFuzzyExclusionToken (Token VARCHAR(100) PRIMARY KEY, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BlacklistFuzzyUnequalToken (Token VARCHAR(100) NOT NULL, UnequalToken VARCHAR(100) NOT NULL);

-- Uploaded list files: Status 1 uploaded, 2 in process, 3 verified, 4 withdrawn
CREATE TABLE BLCFACFile (
	FileId INT AUTO_INCREMENT PRIMARY KEY,
	Date DATETIME,
	Status INT NOT NULL DEFAULT 1,
	VerifiedBy VARCHAR(30) NOT NULL DEFAULT 'NoName',
	StopCombinations INT NOT NULL DEFAULT 0,
	Entities INT NOT NULL DEFAULT 0,
	Tokens INT NOT NULL DEFAULT 0
);
CREATE TABLE BLCFACFileData (FileId INT PRIMARY KEY, Data LONGBLOB);
CREATE TABLE BLCFACFileTemp (FileId INT, Comments TEXT, ExtractSummary TEXT, RMARevoked TEXT);

CREATE TABLE BLOFACFile (
	FileId INT AUTO_INCREMENT PRIMARY KEY,
	Date DATETIME,
	Status INT NOT NULL DEFAULT 1,
	VerifiedBy VARCHAR(30) NOT NULL DEFAULT 'NoName',
	StopCombinations INT NOT NULL DEFAULT 0,
	Entities INT NOT NULL DEFAULT 0
);
CREATE TABLE BLOFACFileData (FileId INT PRIMARY KEY, Data LONGBLOB);
CREATE TABLE BLOFACFileTemp (FileId INT, Comments TEXT);

-- GWL (TFP) list
CREATE TABLE BLGWLEntityType (EntityType INT PRIMARY KEY, Description VARCHAR(60) NOT NULL);
CREATE TABLE BLGWLSourceList (Code VARCHAR(20) PRIMARY KEY, Description VARCHAR(100) NOT NULL);
CREATE TABLE BLGWLListId (ListId INT PRIMARY KEY, GWLId INT NOT NULL, Description VARCHAR(100) NOT NULL);
CREATE TABLE BLGWLEntity (
	EntityNumber INT PRIMARY KEY,
	ListId INT NOT NULL,
	FileId INT NOT NULL,
	EntityType INT NOT NULL,
	Name VARCHAR(255) NOT NULL,
	Version VARCHAR(20)
);
CREATE TABLE BLGWLStopDescriptor (StopId INT PRIMARY KEY, StopCombination VARCHAR(255) NOT NULL);
CREATE TABLE BLGWLStopDescriptorEntity (StopId INT NOT NULL, EntityNumber INT NOT NULL);
CREATE TABLE BLGWLSynonym (KeyWord VARCHAR(100) NOT NULL, Synonym VARCHAR(100) NOT NULL);
CREATE TABLE BLGWLNameMatchTextOverride (MatchText VARCHAR(255) NOT NULL, Entities TEXT, Status INT NOT NULL DEFAULT 0);

CREATE TABLE BLGWLEntityTemp (
	SUserId INT,
	EntityNumber INT,
	EntityType INT,
	ListId INT,
	FileId INT,
	Version VARCHAR(20),
	Name VARCHAR(255),
	OFACListing TEXT,
	SourceList VARCHAR(20)
);
CREATE TABLE BLGWLEntityDeleteTemp (SUserId INT, EntityNumber INT);
CREATE TABLE BLGWLStopDescriptorTemp (SUserId INT, StopId INT, StopCombination VARCHAR(255));
CREATE TABLE BLGWLStopDescriptorEntityTemp (SUserId INT, StopId INT, EntityNumber INT);
CREATE TABLE BLGWLSynonymTemp (SUserId INT, KeyWord VARCHAR(100), Synonym VARCHAR(100));
CREATE TABLE BLGWLEntityGroupTemp (SUserId INT, GroupId INT, EntityNumber INT);

-- Older fixed-width TFP list
CREATE TABLE BLTFPListing (Code VARCHAR(10) PRIMARY KEY, Listing INT NOT NULL);
CREATE TABLE BLTFPToken (Token VARCHAR(100) PRIMARY KEY, Value INT NOT NULL);
CREATE TABLE BLTFPStopDescriptor (StopId INT PRIMARY KEY, StopCombination VARCHAR(255) NOT NULL, EncodedString VARCHAR(255) NOT NULL);
CREATE TABLE BLTFPStopDescriptorEntities (StopId INT NOT NULL, EntityNumber INT NOT NULL);
CREATE TABLE BLTFPExactMatch (StopCombination VARCHAR(255) NOT NULL, Entities TEXT, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLTFPMatchTextOverrideRule (MatchText VARCHAR(255) NOT NULL, MatchRule VARCHAR(255), Entities TEXT, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLTFPAbbreviation (Abbreviation VARCHAR(100) NOT NULL, TFPToken VARCHAR(100) NOT NULL, Status INT NOT NULL DEFAULT 0);

CREATE TABLE BLTFPEntityTemp (
	SUserId INT,
	EntityNumber INT,
	EntityType INT,
	FileId INT,
	Name VARCHAR(255),
	BlockedCountry VARCHAR(255),
	OFACListing VARCHAR(255),
	AKA VARCHAR(255),
	FKA VARCHAR(255),
	NKA VARCHAR(255),
	Address VARCHAR(255),
	City VARCHAR(255),
	Country VARCHAR(255),
	CHIPS VARCHAR(255),
	SWIFT VARCHAR(255),
	Listing INT
);
CREATE TABLE BLTFPAdditionalTemp (SUserId INT, EntityNumber INT, Type INT, Text TEXT);
CREATE TABLE BLTFPStopDescriptorTemp (SUserId INT, StopId INT, EncodedString VARCHAR(255), StopCombination VARCHAR(255));
CREATE TABLE BLTFPStopDescriptorEntityTemp (SUserId INT, StopId INT, EntityNumber INT);
CREATE TABLE BLTFPTokenTemp (SUserId INT, Token VARCHAR(100), Value INT);

-- OFAC bulletins
CREATE TABLE BLOFACEntity (EntityNumber INT PRIMARY KEY, FileId INT NOT NULL);
CREATE TABLE BLOFACStopDescriptor (EntityNumber INT NOT NULL, StopCombination VARCHAR(255) NOT NULL);
CREATE TABLE BLOfacParserExclusion (ExclusionText VARCHAR(100) NOT NULL, Type INT NOT NULL);
CREATE TABLE BLOfacEntityEntry (SUserId INT, EntityNumber INT, Data TEXT, FileId INT, EntityName VARCHAR(255));
CREATE TABLE BLOfacStopDescriptorEntry (SUserId INT, EntityNumber INT, StopCombination VARCHAR(255));

-- Internal (IDSM) and in-house (INHS) lists
CREATE TABLE BLInternalEntity (EntityNumber INT PRIMARY KEY, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLInternalStopDescription (EntityNumber INT NOT NULL, StopCombination VARCHAR(255) NOT NULL);
CREATE TABLE BLInhouseEntity (EntityNumber INT PRIMARY KEY, Detail VARCHAR(255) NOT NULL, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLInhouseStopDescription (EntityNumber INT NOT NULL, StopCombination VARCHAR(255) NOT NULL);

-- Exclusions
CREATE TABLE BLCONTEXT (Context INT PRIMARY KEY, Description VARCHAR(60));
CREATE TABLE BLExclusionToken (TokenId INT PRIMARY KEY, Token VARCHAR(255) NOT NULL, Context INT NOT NULL DEFAULT 0, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLExclusionText (TokenId INT NOT NULL, RegularExpression VARCHAR(255) NOT NULL, Status INT NOT NULL DEFAULT 0);
CREATE TABLE BLExclusionTextMatchLog (Identifier VARCHAR(100), SourceText TEXT, Pattern VARCHAR(255), MatchDate DATETIME);
CREATE TABLE BLExclusionTokenMatch (SourceText VARCHAR(255), MatchId INT, Action VARCHAR(10), Status INT);
CREATE TABLE BLExclusionTokenMatchHistory (MatchId INT);

DELIMITER //

-- The oldest uploaded file of the type (1 GWL/CFAC, 2 OFAC) that is not yet in process; 0 if none
CREATE FUNCTION BL_GetUnprocessedFile(DictionaryType INT) RETURNS INT READS SQL DATA
BEGIN
	IF DictionaryType = 1 THEN
		RETURN (SELECT IFNULL(MIN(f.FileId), 0) FROM BLCFACFile f WHERE f.Status < 2);
	ELSEIF DictionaryType = 2 THEN
		RETURN (SELECT IFNULL(MIN(f.FileId), 0) FROM BLOFACFile f WHERE f.Status < 2);
	END IF;
	RETURN 0;
END //

CREATE PROCEDURE BL_CFACFileStatus(FileId INT, Status INT)
	UPDATE BLCFACFile f SET f.Status = Status WHERE f.FileId = FileId //

CREATE PROCEDURE BL_OFACFileStatus(FileId INT, Status INT)
	UPDATE BLOFACFile f SET f.Status = Status WHERE f.FileId = FileId //

CREATE PROCEDURE BL_TFPClearTemp(AllTables INT)
BEGIN
	DELETE FROM BLTFPEntityTemp WHERE SUserId = suser_id();
	DELETE FROM BLTFPAdditionalTemp WHERE SUserId = suser_id();
	DELETE FROM BLTFPStopDescriptorTemp WHERE SUserId = suser_id();
	DELETE FROM BLTFPStopDescriptorEntityTemp WHERE SUserId = suser_id();
	DELETE FROM BLTFPTokenTemp WHERE SUserId = suser_id();
END //

CREATE PROCEDURE BL_GWLClearTemp(AllTables INT)
BEGIN
	DELETE FROM BLGWLEntityTemp WHERE SUserId = suser_id();
	DELETE FROM BLGWLEntityDeleteTemp WHERE SUserId = suser_id();
	DELETE FROM BLGWLStopDescriptorTemp WHERE SUserId = suser_id();
	DELETE FROM BLGWLStopDescriptorEntityTemp WHERE SUserId = suser_id();
	DELETE FROM BLGWLSynonymTemp WHERE SUserId = suser_id();
	DELETE FROM BLGWLEntityGroupTemp WHERE SUserId = suser_id();
END //

CREATE PROCEDURE BL_InsertBLTFPEntityTemp(EntityNumber INT, EntityType INT, FileId INT, Name VARCHAR(255),
		BlockedCountry VARCHAR(255), OFACListing VARCHAR(255), AKA VARCHAR(255), FKA VARCHAR(255), NKA VARCHAR(255),
		Address VARCHAR(255), City VARCHAR(255), Country VARCHAR(255), CHIPS VARCHAR(255), SWIFT VARCHAR(255), Listing INT)
	INSERT INTO BLTFPEntityTemp VALUES (suser_id(), EntityNumber, EntityType, FileId, Name, BlockedCountry, OFACListing,
		AKA, FKA, NKA, Address, City, Country, CHIPS, SWIFT, Listing) //

CREATE PROCEDURE BL_InsertBLTFPAdditionalTemp(EntityNumber INT, Type INT, Text TEXT)
	INSERT INTO BLTFPAdditionalTemp VALUES (suser_id(), EntityNumber, Type, Text) //

CREATE PROCEDURE BL_InsertBLTFPStopDescrTemp(StopId INT, EncodedString VARCHAR(255), StopCombination VARCHAR(255))
	INSERT INTO BLTFPStopDescriptorTemp VALUES (suser_id(), StopId, EncodedString, StopCombination) //

CREATE PROCEDURE BL_InsertBLTFPStopDeEntityTemp(StopId INT, EntityNumber INT)
	INSERT INTO BLTFPStopDescriptorEntityTemp VALUES (suser_id(), StopId, EntityNumber) //

CREATE PROCEDURE BL_InsertBLTFPTokenTemp(Token VARCHAR(100), Value INT)
	INSERT INTO BLTFPTokenTemp VALUES (suser_id(), Token, Value) //

CREATE PROCEDURE BL_InsertBLGWLEntityTemp(EntityNumber INT, EntityType INT, ListId INT, FileId INT, Version VARCHAR(20),
		Name VARCHAR(255), OFACListing TEXT, SourceList VARCHAR(20))
	INSERT INTO BLGWLEntityTemp VALUES (suser_id(), EntityNumber, EntityType, ListId, FileId, Version, Name, OFACListing, SourceList) //

CREATE PROCEDURE BL_InsertBLGWLEntityDelTemp(EntityNumber INT)
	INSERT INTO BLGWLEntityDeleteTemp VALUES (suser_id(), EntityNumber) //

CREATE PROCEDURE BL_InsertBLGWLStopDescrTemp(StopId INT, StopCombination VARCHAR(255))
	INSERT INTO BLGWLStopDescriptorTemp VALUES (suser_id(), StopId, StopCombination) //

CREATE PROCEDURE BL_InsertBLGWLStopDeEntityTemp(StopId INT, EntityNumber INT)
	INSERT INTO BLGWLStopDescriptorEntityTemp VALUES (suser_id(), StopId, EntityNumber) //

CREATE PROCEDURE BL_InsertGWLSynonymTemp(KeyWord VARCHAR(100), Synonym VARCHAR(100))
	INSERT INTO BLGWLSynonymTemp VALUES (suser_id(), KeyWord, Synonym) //

CREATE PROCEDURE BL_InsertGWLEntityGroupTemp(GroupId INT, EntityNumber INT)
	INSERT INTO BLGWLEntityGroupTemp VALUES (suser_id(), GroupId, EntityNumber) //

CREATE PROCEDURE BL_LogExclusionMatch(Identifier VARCHAR(100), SourceText TEXT, Pattern VARCHAR(255))
	INSERT INTO BLExclusionTextMatchLog VALUES (Identifier, SourceText, Pattern, NOW()) //

DELIMITER ;

-- Configuration rows that a start needs
INSERT INTO BLDictionary (Code, UpdateProcessor, SearchProcessor, ClientProcessor, Status) VALUES
	('TFP', 'com.calrovio.hplus.data.blacklist.tfp.TFPXMLFileProcessor',
		'com.calrovio.hplus.data.blacklist.tfp.BlackListSearcherTFPFuzzy',
		'com.calrovio.hplus.data.blacklist.tfp.BlackListSearchClientTFP', 0),
	('OFAC', 'com.calrovio.hplus.data.blacklist.ofac.BlackListUpdateProcessorOfac',
		'com.calrovio.hplus.data.blacklist.ofac.BlackListSearcherOfac',
		'com.calrovio.hplus.data.blacklist.ofac.BlackListSearchClientOfac', 0),
	('EXD', '', 'com.calrovio.hplus.data.blacklist.ex.BlackListSearcherEX',
		'com.calrovio.hplus.data.blacklist.ex.BlackListSearchClientEX', 0),
	('IDSM', '', 'com.calrovio.hplus.data.blacklist.idsm.BlackListSearcherIDSM',
		'com.calrovio.hplus.data.blacklist.idsm.BlackListSearchClientIDSM', 0),
	('INHS', '', 'com.calrovio.hplus.data.blacklist.inhouse.BlackListSearcherInhouse',
		'com.calrovio.hplus.data.blacklist.inhouse.BlackListSearchClientInhouse', 0);

INSERT INTO BLFuzzyParameter VALUES (1, 0, 0, 50, 75, 80, 80, 80, 80, 80);

INSERT INTO BLGWLEntityType VALUES (1, 'Individual'), (2, 'Entity'), (3, 'Vessel'), (4, 'Aircraft'), (5, 'Bank');

INSERT INTO BLCONTEXT VALUES (0, 'All contexts');

INSERT INTO BLParameter (Country, ExclusionDBStatus) VALUES (1, 0);
