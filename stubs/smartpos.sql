-- Stand-in for the smartPOS database: only the tables and columns that BelnoNix's queries name.
CREATE TABLE IF NOT EXISTS people (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS closedcash (
    money varchar(255) PRIMARY KEY,
    host varchar(255) NOT NULL,
    hostsequence integer NOT NULL,
    datestart timestamp NOT NULL,
    dateend timestamp
);

CREATE TABLE IF NOT EXISTS receipts (
    id varchar(255) PRIMARY KEY,
    money varchar(255) NOT NULL,
    datenew timestamp NOT NULL
);

CREATE TABLE IF NOT EXISTS tickets (
    id varchar(255) PRIMARY KEY,
    tickettype integer NOT NULL DEFAULT 0,
    ticketid integer NOT NULL,
    person varchar(255)
);

CREATE TABLE IF NOT EXISTS taxes (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    category varchar(255) NOT NULL,
    validfrom timestamp NOT NULL,
    rate double precision NOT NULL
);

CREATE TABLE IF NOT EXISTS products (
    id varchar(255) PRIMARY KEY,
    name varchar(255) NOT NULL,
    pricesell double precision NOT NULL,
    category varchar(255) NOT NULL,
    taxcat varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS ticketlines (
    ticket varchar(255) NOT NULL,
    line integer NOT NULL,
    product varchar(255),
    units double precision NOT NULL,
    price double precision NOT NULL,
    -- a java.util.Properties XML (unidadId)
    attributes bytea,
    PRIMARY KEY (ticket, line)
);

CREATE TABLE IF NOT EXISTS taxlines (
    receipt varchar(255) NOT NULL,
    taxid varchar(255) NOT NULL,
    base double precision NOT NULL,
    amount double precision NOT NULL
);

CREATE TABLE IF NOT EXISTS payments (
    receipt varchar(255) NOT NULL,
    payment varchar(255) NOT NULL,
    cardtype varchar(255),
    transid varchar(255),
    notes varchar(255),
    total double precision NOT NULL,
    change double precision
);
