-- The tables of the example model, in the connection's own schema.
DROP TABLE IF EXISTS customer, acme_sales$order;
CREATE TABLE customer (code varchar(40), status varchar(20), total numeric(18, 2));
CREATE INDEX customer_code ON customer (code);
CREATE INDEX customer_status ON customer (status);
CREATE TABLE acme_sales$order (code varchar(40), customer varchar(40), acme_salesplus$priority varchar(20));
