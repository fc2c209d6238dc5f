CREATE TABLE IF NOT EXISTS recipient (id INTEGER PRIMARY KEY, aci TEXT, name TEXT);
CREATE TABLE IF NOT EXISTS account (recipient_id INTEGER);
CREATE TABLE IF NOT EXISTS message (id INTEGER PRIMARY KEY, recipient_id INTEGER, sender_id INTEGER, date_sent INTEGER, body TEXT);
CREATE TABLE IF NOT EXISTS body_range (message_id INTEGER, start INTEGER, mention_aci TEXT);
CREATE TABLE IF NOT EXISTS quote (message_id INTEGER, quoted_message_id INTEGER, body TEXT);
CREATE TABLE IF NOT EXISTS reaction (message_id INTEGER, author_id INTEGER, emoji TEXT);
CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY, message_id INTEGER, content_type TEXT, file_name TEXT, upload_timestamp INTEGER, path TEXT);
