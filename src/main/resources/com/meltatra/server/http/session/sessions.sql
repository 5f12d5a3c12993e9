CREATE TABLE sessions (
  SessionID  VARCHAR(256) PRIMARY KEY,
  AccessTime INTEGER,
  TimeOut    INTEGER,
  Value      BLOB
);
