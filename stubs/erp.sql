-- Stand-in for the ADempiere ERP database (smarterp2): only the tables and columns that BelnoNix reads and writes.
CREATE SCHEMA IF NOT EXISTS adempiere;

CREATE TABLE IF NOT EXISTS adempiere.c_order (
    poreference varchar(60),
    dateordered timestamp NOT NULL
);

CREATE TABLE IF NOT EXISTS adempiere.c_payment (
    c_doctype_id numeric(10) NOT NULL,
    ad_org_id numeric(10) NOT NULL,
    datetrx timestamp NOT NULL,
    dateacct timestamp NOT NULL
);
