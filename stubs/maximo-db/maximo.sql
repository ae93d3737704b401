-- Stand-in for a customer's Maximo database: the tables mxh collect reads, with Maximo's table
-- and column names and a few rows. Loads into H2 (the tests) and PostgreSQL. KPIMAIN, MAXIFACEIN
-- and MAXHANDLER are left out on purpose, so a collect shows them as not supplied.

CREATE TABLE maxobject (objectname VARCHAR(30), entityname VARCHAR(30), classname VARCHAR(256), persistent INTEGER, isview INTEGER);
INSERT INTO maxobject VALUES
  ('WORKORDER', 'WORKORDER', 'psdi.app.workorder.WOSet', 1, 0),
  ('ASSET', 'ASSET', 'psdi.app.asset.AssetSet', 1, 0),
  ('LOCATIONS', 'LOCATIONS', 'psdi.app.location.LocationSet', 1, 0),
  ('LABOR', 'LABOR', 'psdi.app.labor.LaborSet', 1, 0),
  ('ACMEINSPECT', 'ACMEINSPECT', 'psdi.mbo.custapp.CustomMboSet', 1, 0);

CREATE TABLE maxattribute (objectname VARCHAR(30), attributename VARCHAR(50), maxtype VARCHAR(8), length INTEGER, scale INTEGER,
  required INTEGER, persistent INTEGER, title VARCHAR(80), domainid VARCHAR(18), classname VARCHAR(256));
INSERT INTO maxattribute VALUES
  ('WORKORDER', 'WONUM', 'UPPER', 25, 0, 1, 1, 'Work Order', NULL, NULL),
  ('WORKORDER', 'SITEID', 'UPPER', 8, 0, 1, 1, 'Site', NULL, NULL),
  ('WORKORDER', 'STATUS', 'UPPER', 16, 0, 1, 1, 'Status', 'WOSTATUS', NULL),
  ('WORKORDER', 'DESCRIPTION', 'ALN', 100, 0, 0, 1, 'Description', NULL, NULL),
  ('WORKORDER', 'ACMEPRIORITY', 'INTEGER', 12, 0, 0, 1, 'Acme Priority', NULL, NULL),
  ('ASSET', 'ASSETNUM', 'UPPER', 25, 0, 1, 1, 'Asset', NULL, NULL),
  ('ASSET', 'SITEID', 'UPPER', 8, 0, 1, 1, 'Site', NULL, NULL),
  ('ASSET', 'STATUS', 'UPPER', 20, 0, 1, 1, 'Status', NULL, NULL),
  ('LOCATIONS', 'LOCATION', 'UPPER', 25, 0, 1, 1, 'Location', NULL, NULL),
  ('LOCATIONS', 'SITEID', 'UPPER', 8, 0, 1, 1, 'Site', NULL, NULL),
  ('LABOR', 'LABORCODE', 'UPPER', 30, 0, 1, 1, 'Labor', NULL, NULL),
  ('LABOR', 'ORGID', 'UPPER', 8, 0, 1, 1, 'Organization', NULL, NULL),
  ('LABOR', 'STATUS', 'UPPER', 12, 0, 1, 1, 'Status', NULL, NULL),
  ('LABOR', 'LA10', 'ALN', 10, 0, 0, 1, 'LA10', NULL, NULL),
  ('ACMEINSPECT', 'INSPECTID', 'BIGINT', 19, 0, 1, 1, 'Inspection', NULL, NULL),
  ('ACMEINSPECT', 'RESULT', 'ALN', 10, 0, 0, 1, 'Result', 'ACMERESULT', NULL);

CREATE TABLE maxrelationship (parent VARCHAR(30), name VARCHAR(30), child VARCHAR(30), whereclause VARCHAR(4000));
INSERT INTO maxrelationship VALUES
  ('WORKORDER', 'ASSET', 'ASSET', 'assetnum=:assetnum and siteid=:siteid'),
  ('WORKORDER', 'ACMEINSPECT', 'ACMEINSPECT', 'inspectid=:acmepriority');

CREATE TABLE synonymdomain (domainid VARCHAR(18), maxvalue VARCHAR(50), value VARCHAR(50), defaults INTEGER);
INSERT INTO synonymdomain VALUES
  ('WOSTATUS', 'WAPPR', 'WAPPR', 1), ('WOSTATUS', 'APPR', 'APPR', 1), ('WOSTATUS', 'APPR', 'FIELDAPPR', 0),
  ('WOSTATUS', 'COMP', 'COMP', 1), ('WOSTATUS', 'CLOSE', 'CLOSE', 1);

CREATE TABLE alndomain (domainid VARCHAR(18), value VARCHAR(50), description VARCHAR(100));
INSERT INTO alndomain VALUES ('ACMERESULT', 'PASS', 'Passed'), ('ACMERESULT', 'FAIL', 'Failed');

CREATE TABLE maxdomain (domainid VARCHAR(18), domaintype VARCHAR(16));
INSERT INTO maxdomain VALUES ('WOSTATUS', 'SYNONYM'), ('ACMERESULT', 'ALN');

CREATE TABLE autoscript (autoscript VARCHAR(256), scriptlanguage VARCHAR(20), source TEXT);
INSERT INTO autoscript VALUES
  ('LABOR_SYNC', 'jython', 'labor = mbo
if labor.getString("LA10") == "CONTRACT":
    labor.setValue("STATUS", "ACTIVE")
'),
  ('WO_NOTIFY', 'javascript', 'importPackage(Packages.psdi.server);
var wo = mbo;
if (wo.getString("STATUS") == "APPR") { wo.setValue("DESCRIPTION", "Approved " + wo.getString("WONUM")); }
');

CREATE TABLE scriptlaunchpoint (launchpointname VARCHAR(256), autoscript VARCHAR(256), launchpointtype VARCHAR(20), objectname VARCHAR(30),
  attributename VARCHAR(50), objectevent INTEGER, condition VARCHAR(4000), active INTEGER);
INSERT INTO scriptlaunchpoint VALUES
  ('LABOR_SYNC_LP', 'LABOR_SYNC', 'OBJECT', 'LABOR', NULL, 2, NULL, 1),
  ('WO_NOTIFY_LP', 'WO_NOTIFY', 'ATTRIBUTE', 'WORKORDER', 'STATUS', 0, NULL, 1);

CREATE TABLE launchpointvars (launchpointname VARCHAR(256), autoscript VARCHAR(256), varname VARCHAR(50), varbindingvalue VARCHAR(256));
INSERT INTO launchpointvars VALUES ('LABOR_SYNC_LP', 'LABOR_SYNC', 'v_la10', 'LA10');

CREATE TABLE maxpresentation (app VARCHAR(10), presentation TEXT);
INSERT INTO maxpresentation VALUES ('WOTRACK', '<presentation id="wotrack" mboname="WORKORDER" resultstableid="results_showlist">
  <page id="mainrec"><clientarea id="clientarea"><tabgroup id="maintabs"><tab id="main" label="Work Order">
    <section id="main_grid1">
      <textbox id="main_grid1_1" dataattribute="wonum"/>
      <textbox id="main_grid1_2" dataattribute="acmepriority" inputmode="readonly"/>
    </section>
  </tab></tabgroup></clientarea></page>
</presentation>');

CREATE TABLE maxgroup (groupname VARCHAR(30), description VARCHAR(100), authallsites INTEGER);
INSERT INTO maxgroup VALUES ('MAXADMIN', 'Maximo administrators', 1), ('ACMETECH', 'Acme field technicians', 0);

CREATE TABLE applicationauth (groupname VARCHAR(30), app VARCHAR(10), optionname VARCHAR(25));
INSERT INTO applicationauth VALUES ('ACMETECH', 'WOTRACK', 'READ'), ('ACMETECH', 'WOTRACK', 'SAVE'), ('MAXADMIN', 'ASSET', 'READ');

CREATE TABLE securityrestrict (groupname VARCHAR(30), objectname VARCHAR(30), attributename VARCHAR(50), app VARCHAR(10), type VARCHAR(20));
INSERT INTO securityrestrict VALUES ('ACMETECH', 'WORKORDER', 'ACMEPRIORITY', 'WOTRACK', 'READONLY');

CREATE TABLE groupuser (groupname VARCHAR(30), userid VARCHAR(30));
INSERT INTO groupuser VALUES ('MAXADMIN', 'MAXADMIN'), ('ACMETECH', 'JSMITH'), ('ACMETECH', 'AJONES');

CREATE TABLE escalation (escalation VARCHAR(20), objectname VARCHAR(30), condition VARCHAR(4000), active INTEGER, schedule VARCHAR(256));
INSERT INTO escalation VALUES ('ACMEWOESC', 'WORKORDER', 'status = ''WAPPR'' and acmepriority > 2', 1, '1h,*,0,*,*,*,*,*,*,*');

CREATE TABLE escrefpoint (escalation VARCHAR(20), refpointid INTEGER, condition VARCHAR(4000));
INSERT INTO escrefpoint VALUES ('ACMEWOESC', 1, 'la10 is not null');

CREATE TABLE escnotification (escalation VARCHAR(20), refpointid INTEGER, templateid VARCHAR(20));
INSERT INTO escnotification VALUES ('ACMEWOESC', 1, 'ACMEWOAPPR');

CREATE TABLE crontaskdef (crontaskname VARCHAR(40), classname VARCHAR(256));
INSERT INTO crontaskdef VALUES ('REORDER', 'psdi.app.inventory.ReorderCronTask'), ('LDAPSYNC', 'psdi.security.ldapsync.LDAPSyncCronTask');

CREATE TABLE crontaskinstance (crontaskname VARCHAR(40), instancename VARCHAR(40), active INTEGER, schedule VARCHAR(256));
INSERT INTO crontaskinstance VALUES ('LDAPSYNC', 'LDAPSYNC01', 1, '1d,*,0,0,0,*,*,*,*,*');

CREATE TABLE action (action VARCHAR(30), objectname VARCHAR(30), type VARCHAR(20), value VARCHAR(4000), parameter VARCHAR(4000));
INSERT INTO action VALUES ('ACMESETPRI', 'WORKORDER', 'SETVALUE', '2', 'ACMEPRIORITY');

CREATE TABLE actiongroup (action VARCHAR(30), member VARCHAR(30));
INSERT INTO actiongroup VALUES ('ACMEGROUP', 'ACMESETPRI');

CREATE TABLE commtemplate (templateid VARCHAR(20), objectname VARCHAR(30), subject VARCHAR(256), message VARCHAR(4000),
  tolist VARCHAR(4000), cclist VARCHAR(4000), bcclist VARCHAR(4000));
INSERT INTO commtemplate VALUES ('ACMEWOAPPR', 'WORKORDER', 'Work order :wonum approved', 'Priority :acmepriority', NULL, NULL, NULL);

CREATE TABLE maxpropvalue (propname VARCHAR(50), propvalue VARCHAR(512));
INSERT INTO maxpropvalue VALUES ('mxe.db.fetchStopLimitEnabled', '1'), ('mxe.useAppServerSecurity', '0');

CREATE TABLE maxifaceout (ifacename VARCHAR(20), intobjectname VARCHAR(20), description VARCHAR(100), ifaceexitclass VARCHAR(256), ifaceuserexitclass VARCHAR(256));
INSERT INTO maxifaceout VALUES ('ACMEWOOUT', 'MXWO', 'Work orders to the Acme ERP', NULL, 'com.acme.integration.WOUserExit');

CREATE TABLE maxendpoint (endpointname VARCHAR(20), handlername VARCHAR(20));
INSERT INTO maxendpoint VALUES ('ACMEERP', 'HTTP');

CREATE TABLE maxvars (varname VARCHAR(18), varvalue VARCHAR(256));
INSERT INTO maxvars VALUES ('MAXUPG', 'V7613-26'), ('MAXFOUNDUPG', 'V7613-26');

CREATE TABLE maxapps (app VARCHAR(10), apptype VARCHAR(6), maintbname VARCHAR(30));
INSERT INTO maxapps VALUES ('WOTRACK', 'RUN', 'WORKORDER'), ('ASSET', 'RUN', 'ASSET');

CREATE TABLE maxrole (maxrole VARCHAR(10), type VARCHAR(30), value VARCHAR(256));
INSERT INTO maxrole VALUES ('ACMESUPV', 'PERSON', 'JSMITH');

CREATE TABLE wfprocess (processname VARCHAR(10), processrev INTEGER, objectname VARCHAR(30), active INTEGER, enabled INTEGER);
INSERT INTO wfprocess VALUES ('ACMEWO', 1, 'WORKORDER', 1, 1);

CREATE TABLE wfnode (processname VARCHAR(10), processrev INTEGER, nodeid INTEGER, title VARCHAR(100));
INSERT INTO wfnode VALUES ('ACMEWO', 1, 1, 'Start'), ('ACMEWO', 1, 2, 'High priority?');

CREATE TABLE wfcondition (processname VARCHAR(10), processrev INTEGER, nodeid INTEGER, condition VARCHAR(4000), customclass VARCHAR(256));
INSERT INTO wfcondition VALUES ('ACMEWO', 1, 2, 'acmepriority > 2', NULL);

CREATE TABLE wfaction (processname VARCHAR(10), processrev INTEGER, actionid INTEGER, action VARCHAR(30));
INSERT INTO wfaction VALUES ('ACMEWO', 1, 1, 'ACMESETPRI');

CREATE TABLE wfassignment (processname VARCHAR(10), processrev INTEGER, nodeid INTEGER, roleid VARCHAR(10));
INSERT INTO wfassignment VALUES ('ACMEWO', 1, 2, 'ACMESUPV');

CREATE TABLE wfsubprocess (processname VARCHAR(10), processrev INTEGER, nodeid INTEGER, subprocessname VARCHAR(10));
