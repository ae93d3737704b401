-- The data dictionary: save each result as CSV, with a header row, into dictionary/<file>.
-- Plain SELECTs: the same text runs on Db2, Oracle and SQL Server.

-- maxobject.csv
SELECT objectname, entityname, classname, persistent, isview FROM maxobject;

-- maxattribute.csv
SELECT objectname, attributename, maxtype, length, scale, required, persistent, title, domainid, classname FROM maxattribute;

-- maxrelationship.csv
SELECT parent, name, child, whereclause FROM maxrelationship;

-- synonymdomain.csv
SELECT domainid, maxvalue, value FROM synonymdomain;

-- alndomain.csv
SELECT domainid, value FROM alndomain;

-- OPTIONAL: the security surface
-- Save each result as a JSON array of row objects into security/<file>. Membership is a count per
-- group: no user id leaves the database.

-- maxgroup.json
SELECT groupname, description, authallsites FROM maxgroup;

-- applicationauth.json
SELECT groupname, app, optionname FROM applicationauth;

-- securityrestrict.json
SELECT groupname, objectname, attributename, app, type FROM securityrestrict;

-- groupmembership.json
SELECT groupname, COUNT(*) AS usercount FROM groupuser GROUP BY groupname;
