-- Rebuild database.db from this file (run in src/main/assets/database):
--   rm -f database.db && sqlite3 database.db < schema.sql
--
-- The bundled database that AppDatabaseHelper copies on first run and merges in when
-- appConfig.db_version differs from R.string.db_version. Company tables are empty; the sys_*
-- tables hold the reference data the app reads before anyone logs in.
-- Ids are TEXT. Dates are UTC 'yyyy-MM-dd HH:mm:ss'. Flags are INTEGER 0/1.
-- Every table written through AppDatabaseHelper has id, db_date, db_update, id_user, id_company
-- and synced (0 = to upload, 1 = as on the server).

PRAGMA user_version = 1;

CREATE TABLE appConfig (
    name TEXT PRIMARY KEY NOT NULL,
    value TEXT
);

-- ---------------------------------------------------------------------------------------------
-- Reference data
-- ---------------------------------------------------------------------------------------------

CREATE TABLE sys_lang (
    abbr TEXT PRIMARY KEY NOT NULL,
    lang TEXT NOT NULL
);

CREATE TABLE sys_country (
    id TEXT PRIMARY KEY NOT NULL,
    country TEXT NOT NULL,
    phone_area TEXT
);

CREATE TABLE sys_currency (
    id TEXT PRIMARY KEY NOT NULL,
    currency_iso TEXT NOT NULL,
    currency_simbol TEXT NOT NULL,
    currency_name TEXT NOT NULL,
    currency_orientation TEXT NOT NULL,   -- 'l' symbol on the left, 'r' on the right, '' none
    currency_decimal INTEGER NOT NULL,    -- decimals shown
    currency_separator TEXT NOT NULL      -- decimal separator: '.' or ','
);

CREATE TABLE sys_printer_brand (
    id TEXT PRIMARY KEY NOT NULL,
    brand TEXT NOT NULL,
    script TEXT NOT NULL                  -- print routine of the printer code ('print_default')
);

CREATE TABLE sys_paper_type (
    id TEXT PRIMARY KEY NOT NULL,
    paper_type TEXT NOT NULL,
    size TEXT NOT NULL                    -- paper width in mm as the printer code expects it: '58' or '80'
);

CREATE TABLE sys_roles (
    id TEXT PRIMARY KEY NOT NULL,
    role_name TEXT NOT NULL,              -- also the name of a string resource
    level INTEGER NOT NULL                -- 0 = account owner (not assignable), then by rank
);

CREATE TABLE sys_subscriptions_roles (
    id_subscription TEXT NOT NULL,
    id_role TEXT NOT NULL,
    PRIMARY KEY (id_subscription, id_role)
);

-- Per company, from the server (sync down only)
CREATE TABLE sys_roles_permissions (
    id TEXT NOT NULL,
    id_company TEXT NOT NULL,
    id_role TEXT NOT NULL,
    permission TEXT NOT NULL,
    value INTEGER NOT NULL DEFAULT 0,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    synced INTEGER DEFAULT 1,
    UNIQUE (id, id_company, id_role)
);

-- ---------------------------------------------------------------------------------------------
-- Company data
-- ---------------------------------------------------------------------------------------------

CREATE TABLE cnpr_company (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT,
    email TEXT,
    phone TEXT,
    address TEXT,
    legal_id TEXT,
    legal_name TEXT,
    legal_nit TEXT,
    img BLOB,
    timezone TEXT,
    id_country TEXT,
    id_currency TEXT,
    currency_orientation TEXT DEFAULT 'l',
    currency_separator TEXT DEFAULT '.',
    currency_decimal INTEGER DEFAULT 2,
    id_subscription TEXT DEFAULT '1',
    ticket_img INTEGER DEFAULT 0,
    ticket_name INTEGER DEFAULT 0,
    ticket_address INTEGER DEFAULT 0,
    ticket_phone INTEGER DEFAULT 0,
    ticket_client INTEGER DEFAULT 0,
    ticket_client_address INTEGER DEFAULT 0,
    ticket_payment INTEGER DEFAULT 0,
    ticket_message INTEGER DEFAULT 0,
    ticket_message_text TEXT,
    ticket_seller INTEGER DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_company_store (
    id TEXT PRIMARY KEY NOT NULL,
    url TEXT,                             -- name of the web store ('' = none yet)
    active INTEGER DEFAULT 0,
    display_phone INTEGER DEFAULT 0,
    display_address INTEGER DEFAULT 0,
    display_email INTEGER DEFAULT 0,
    display_categories INTEGER DEFAULT 0,
    color_primary TEXT DEFAULT '',
    color_secundary TEXT DEFAULT '',
    template_web TEXT DEFAULT '',
    social_facebook TEXT DEFAULT '',
    social_instagram TEXT DEFAULT '',
    social_twitter TEXT DEFAULT '',
    social_youtube TEXT DEFAULT '',
    social_whatsapp TEXT DEFAULT '',
    order_active INTEGER DEFAULT 0,
    order_method TEXT DEFAULT '',
    stock_display TEXT DEFAULT '',
    deliver_type TEXT DEFAULT '',
    deliver_price REAL DEFAULT 0,
    deliver_taxes_apply INTEGER DEFAULT 0,
    workinghours TEXT DEFAULT '',
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_company_workinghours (
    id TEXT PRIMARY KEY NOT NULL,
    day_number INTEGER,
    hour_start TEXT,
    hour_end TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_users (
    id TEXT PRIMARY KEY NOT NULL,
    id_role TEXT,
    name TEXT,
    email TEXT,
    phone TEXT,
    address TEXT,
    img BLOB,
    lang TEXT,
    num_emp TEXT,
    verified INTEGER DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_warehouse (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT,
    phone TEXT,
    address TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

-- Stock per warehouse and product, computed by the server (sync down only). A local row
-- (quantity 0, made by AppUtils.fixStock) is replaced by the server's row for the same product.
CREATE TABLE cnpr_warehouse_products (
    id TEXT PRIMARY KEY NOT NULL,
    id_warehouse TEXT,
    id_product TEXT,
    quantity REAL DEFAULT 0,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 1,
    UNIQUE (id_company, id_warehouse, id_product) ON CONFLICT REPLACE
);

CREATE TABLE cnpr_warehouse_movements (
    id TEXT PRIMARY KEY NOT NULL,
    id_warehouse TEXT,
    id_product TEXT,
    id_sale TEXT,
    quantity_in REAL DEFAULT 0,
    quantity_out REAL DEFAULT 0,
    description TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_taxes (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT,
    type INTEGER DEFAULT 1,               -- 1 = percentage, else fixed amount
    value REAL DEFAULT 0,
    include INTEGER DEFAULT 0,            -- 1 = added to every sale automatically
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_categories (
    id TEXT PRIMARY KEY NOT NULL,
    id_locale TEXT,
    category TEXT,
    color TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_clients (
    id TEXT PRIMARY KEY NOT NULL,
    id_locale TEXT,
    name TEXT,
    email TEXT,
    phone1 TEXT,
    phone2 TEXT,
    address TEXT,
    address_lat TEXT,
    address_lng TEXT,
    legal_id TEXT,
    legal_name TEXT,
    img BLOB,
    credit_has INTEGER DEFAULT 0,
    credit_max REAL DEFAULT 0,
    client_number TEXT DEFAULT '',
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_clients_credit (
    id TEXT PRIMARY KEY NOT NULL,
    id_client TEXT,
    id_sale TEXT,
    total REAL DEFAULT 0,
    paid REAL DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_clients_notes (
    id TEXT PRIMARY KEY NOT NULL,
    id_client TEXT,
    id_product TEXT,
    note TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_products (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT,
    description TEXT,
    barcode TEXT,
    sku TEXT,
    price REAL,                           -- '' = variable price
    cost REAL DEFAULT 0,
    id_category TEXT,
    unit INTEGER DEFAULT 1,
    stock INTEGER DEFAULT 0,              -- 1 = stock is tracked
    stock_min REAL DEFAULT 0,
    stock_current REAL DEFAULT 0,
    taxes_apply INTEGER DEFAULT 1,
    web INTEGER DEFAULT 0,
    img BLOB,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_products_discount (
    id TEXT PRIMARY KEY NOT NULL,
    id_product TEXT,
    quantity REAL DEFAULT 0,
    discount REAL DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_sales_payments_cashclosings (
    id TEXT PRIMARY KEY NOT NULL,
    id_locale TEXT,
    id_user_owner TEXT,
    payment_cash REAL DEFAULT 0,
    payment_card REAL DEFAULT 0,
    payment_credit REAL DEFAULT 0,
    payment_other REAL DEFAULT 0,
    payment_refund REAL DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_sales (
    id TEXT PRIMARY KEY NOT NULL,
    id_locale TEXT,
    id_client TEXT DEFAULT '',
    num_ticket INTEGER,
    subtotal REAL DEFAULT 0,
    discount REAL DEFAULT 0,
    discount_type INTEGER DEFAULT 0,      -- 1 = percentage
    discount_pct REAL DEFAULT 0,
    discount_number REAL DEFAULT 0,
    taxes REAL DEFAULT 0,
    total REAL DEFAULT 0,
    cost REAL DEFAULT 0,
    cancelled INTEGER DEFAULT 0,
    cancelled_date TEXT,
    cancelled_user TEXT,
    done INTEGER DEFAULT 0,               -- 0 open, 1 closed, 2 kept for later
    due_date TEXT,
    due_note TEXT DEFAULT '',
    due_stock INTEGER DEFAULT 0,
    payment_type TEXT DEFAULT '',
    schedule_date TEXT DEFAULT '',
    schedule_hour TEXT DEFAULT '',
    source TEXT DEFAULT '',               -- 'web' for web orders
    deliver_type TEXT DEFAULT '',         -- 'address' for home delivery
    deliver_type_address TEXT DEFAULT '',
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_sales_details (
    id TEXT PRIMARY KEY NOT NULL,
    id_sale TEXT,
    id_product TEXT DEFAULT '',
    name TEXT,
    quantity REAL DEFAULT 0,
    price REAL DEFAULT 0,
    discount REAL DEFAULT 0,
    cost REAL DEFAULT 0,
    total REAL DEFAULT 0,
    taxes_apply INTEGER DEFAULT 1,
    cancelled INTEGER DEFAULT 0,
    cancelled_stock INTEGER DEFAULT 0,
    cancelled_date TEXT,
    cancelled_user TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_sales_taxes (
    id TEXT PRIMARY KEY NOT NULL,
    id_sale TEXT,
    id_tax TEXT,
    name TEXT,
    type INTEGER DEFAULT 1,
    value REAL DEFAULT 0,
    total REAL DEFAULT 0,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_sales_payments (
    id TEXT PRIMARY KEY NOT NULL,
    id_sale TEXT DEFAULT '',
    id_cashclosing TEXT DEFAULT '',
    type TEXT,                            -- payment_cash, payment_card, payment_credit, payment_other, payment_refund, payment_back
    total REAL DEFAULT 0,
    note TEXT DEFAULT '',
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_printers (
    id TEXT PRIMARY KEY NOT NULL,
    name TEXT,
    hardware TEXT,
    address TEXT,                         -- Bluetooth MAC
    uuid TEXT,
    id_printer_brand TEXT,
    id_paper_type TEXT,
    active INTEGER DEFAULT 1,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

CREATE TABLE cnpr_deleted (
    id TEXT PRIMARY KEY NOT NULL,
    table_name TEXT,
    table_id TEXT,
    db_date TEXT,
    db_update TEXT,
    id_user TEXT,
    id_company TEXT,
    synced INTEGER DEFAULT 0
);

-- ---------------------------------------------------------------------------------------------
-- Rows read before anyone logs in
-- ---------------------------------------------------------------------------------------------

INSERT INTO appConfig (name, value) VALUES ('db_version', '1');
INSERT INTO appConfig (name, value) VALUES ('db_date', '2024-01-01 00:00:00');

INSERT INTO sys_lang (abbr, lang) VALUES ('es', 'ESPAÑOL');
INSERT INTO sys_lang (abbr, lang) VALUES ('en', 'ENGLISH');

INSERT INTO sys_country (id, country, phone_area) VALUES ('1', 'México', '52');
INSERT INTO sys_country (id, country, phone_area) VALUES ('2', 'Estados Unidos', '1');
INSERT INTO sys_country (id, country, phone_area) VALUES ('3', 'España', '34');
INSERT INTO sys_country (id, country, phone_area) VALUES ('4', 'Colombia', '57');
INSERT INTO sys_country (id, country, phone_area) VALUES ('5', 'Argentina', '54');
INSERT INTO sys_country (id, country, phone_area) VALUES ('6', 'Chile', '56');
INSERT INTO sys_country (id, country, phone_area) VALUES ('7', 'Perú', '51');
INSERT INTO sys_country (id, country, phone_area) VALUES ('8', 'Guatemala', '502');

INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('1', 'MXN', '$', 'Peso mexicano', 'l', 2, '.');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('2', 'USD', '$', 'Dólar estadounidense', 'l', 2, '.');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('3', 'EUR', '€', 'Euro', 'r', 2, ',');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('4', 'COP', '$', 'Peso colombiano', 'l', 0, ',');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('5', 'ARS', '$', 'Peso argentino', 'l', 2, ',');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('6', 'CLP', '$', 'Peso chileno', 'l', 0, ',');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('7', 'PEN', 'S/', 'Sol peruano', 'l', 2, '.');
INSERT INTO sys_currency (id, currency_iso, currency_simbol, currency_name, currency_orientation, currency_decimal, currency_separator) VALUES ('8', 'GTQ', 'Q', 'Quetzal', 'l', 2, '.');

INSERT INTO sys_printer_brand (id, brand, script) VALUES ('1', 'Genérica ESC/POS', 'print_default');

INSERT INTO sys_paper_type (id, paper_type, size) VALUES ('1', '58 mm', '58');
INSERT INTO sys_paper_type (id, paper_type, size) VALUES ('2', '80 mm', '80');

INSERT INTO sys_roles (id, role_name, level) VALUES ('1', 'role_owner', 0);
INSERT INTO sys_roles (id, role_name, level) VALUES ('2', 'role_admin', 1);
INSERT INTO sys_roles (id, role_name, level) VALUES ('3', 'role_seller', 2);

INSERT INTO sys_subscriptions_roles (id_subscription, id_role) VALUES ('1', '1');
INSERT INTO sys_subscriptions_roles (id_subscription, id_role) VALUES ('1', '3');
INSERT INTO sys_subscriptions_roles (id_subscription, id_role) VALUES ('2', '1');
INSERT INTO sys_subscriptions_roles (id_subscription, id_role) VALUES ('2', '2');
INSERT INTO sys_subscriptions_roles (id_subscription, id_role) VALUES ('2', '3');
