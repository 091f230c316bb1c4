-- Example platform data: one account, one Controller pointing at the controller stand-in on localhost:8089,
-- one CredHolder with an AUTEC_XMP card and a DoorAccessPriv for the controller's OFFICE profile bound to it.
INSERT INTO Account(name) VALUES ('Example');
INSERT INTO Controller(name, enabled, devMod, devPlatform, address, port, username, password, disableEncryption, timeZone, account_unid)
    VALUES ('XMP Example', TRUE, 'IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION', 'AUTEC_XMP', 'localhost', 8089, 'ABC', '1234', TRUE, 'UTC',
    (SELECT unid FROM Account WHERE name = 'Example'));
INSERT INTO CredTemplate(tag, name, credTechnology, credNumHex) VALUES ('AUTEC_XMP', 'Autec XMP Card', 'AUTEC_XMP', FALSE);
INSERT INTO CredHolder(idNum, first, last, pin, enabled, version, account_unid)
    VALUES ('1001', 'Ada', 'Lovelace', '42', TRUE, 0, (SELECT unid FROM Account WHERE name = 'Example'));
INSERT INTO Cred(credHolder_unid, credTemplate_unid, credNum, door, enabled, version)
    VALUES ((SELECT unid FROM CredHolder WHERE idNum = '1001'), (SELECT unid FROM CredTemplate WHERE tag = 'AUTEC_XMP'), 123456, TRUE, TRUE, 0);
INSERT INTO Priv(DTYPE, name, externalId, tag, account_unid)
    SELECT 'DoorAccessPriv', 'XMP Example - Office doors', CONCAT(unid, ':OFFICE'), CONCAT('xmp:', unid, ':OFFICE'), unid FROM Account WHERE name = 'Example';
INSERT INTO PrivBinding(credHolder_unid, priv_unid)
    VALUES ((SELECT unid FROM CredHolder WHERE idNum = '1001'), (SELECT unid FROM Priv WHERE tag LIKE 'xmp:%:OFFICE'));
