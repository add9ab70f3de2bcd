-- Schema of the resource manager's database (Oracle; H2 in Oracle mode stands in for it here).

-- The row that every lock operation selects FOR UPDATE, so that they run one at a time.
CREATE TABLE GENERIC_LOCK (
  LOCK_NAME VARCHAR2(64) PRIMARY KEY
);
INSERT INTO GENERIC_LOCK (LOCK_NAME) VALUES ('RM_ACTIVATION_LOCK');

-- The resource locks: LOCK_STATUS 0 waiting, 1 acquired.
CREATE SEQUENCE RESOURCE_LOCKS_SEQ START WITH 1 INCREMENT BY 1;
CREATE TABLE RESOURCE_LOCKS (
  LOCK_ID            NUMBER(10) PRIMARY KEY,
  JOB_ID             NUMBER(10),
  LOCK_PARAMS        VARCHAR2(1024),
  PRIORITY           NUMBER(10),
  LOCK_STATUS        NUMBER(1),
  HOST_NAME          VARCHAR2(255),
  IP_ADDRESS         VARCHAR2(64),
  THREAD_ID          VARCHAR2(255),
  XIDSTR             VARCHAR2(512),
  NOTIFICATION_OWNER VARCHAR2(255)
);

-- The nodes of the cluster, kept by the workflow engine.
CREATE TABLE CLUSTERNODELIST (
  HOSTNAME     VARCHAR2(255) PRIMARY KEY,
  ONLINESTATE  NUMBER(1),
  SUSPENDSTATE NUMBER(1)
);

-- The prepared transactions, kept across restarts.
CREATE TABLE RM_TRANSACTIONS (
  XIDSTR    VARCHAR2(512),
  HOST_NAME VARCHAR2(255),
  STATE     NUMBER(2),
  TASKS     BLOB,
  PRIMARY KEY (XIDSTR, HOST_NAME)
);

-- The pool definitions.
CREATE TABLE RM_POOLS (
  POOL_ID       VARCHAR2(255) PRIMARY KEY,
  ENABLED       NUMBER(1),
  HOST_NAME     VARCHAR2(255),
  CONFIGURATION BLOB
);
