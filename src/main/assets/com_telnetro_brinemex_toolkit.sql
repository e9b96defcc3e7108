-- the toolkit's queue of requests to send once the network is back (WebService.post, Syncer._sendQueue)
CREATE TABLE queue (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    method TEXT NOT NULL,
    data TEXT,
    options INTEGER,
    timestamp INTEGER,
    key TEXT
);
