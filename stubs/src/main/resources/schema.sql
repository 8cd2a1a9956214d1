-- Stand-in schema additions for the platform, run after Hibernate has created the mapped tables. Every statement may run again.
create table if not exists billing_accounting_article (id bigserial primary key, code varchar(255), description varchar(255));
create table if not exists billing_invoice_line (id bigserial primary key, invoice_id bigint, accounting_article_id bigint, value_date timestamp, label varchar(255), amount_without_tax numeric(19,2), tax_rate numeric(19,2), amount_tax numeric(19,2), amount_with_tax numeric(19,2));
create table if not exists billing_invoice_agregate (id bigserial primary key, invoice_id bigint, tax_id bigint, amount_tax numeric(19,2), tax_percent numeric(19,2));
create table if not exists crm_seller (id bigserial primary key, code varchar(255));
create table if not exists cat_offer_template (id bigserial primary key, code varchar(255), description varchar(255));
create table if not exists wf_status (id bigserial primary key, code varchar(255));
create table if not exists wf_instance (id bigserial primary key, entity_instance_code varchar(255), current_wf_status_id bigint);
create table if not exists wf_instance_history (id bigserial primary key, wf_instance_id bigint, action_date timestamp, from_status varchar(255), to_status varchar(255), transition_name varchar(255));
-- Open EDRs and the others, as updatable views over rating_edr.
create or replace view rating_edr_open as select * from rating_edr where status = 'OPEN';
create or replace view rating_edr_other as select * from rating_edr where status <> 'OPEN';
-- The provider and its settings (delays in days, row limits of the list routes, validation thresholds).
insert into crm_provider (code, description, cf_values)
select 'NSBF', 'NSBF.PLATFORM', '{"MAX_RESULT_FOR_API_ACCOUNT_OPERATION":[{"long":10000}],"MAX_RESULT_FOR_API_INVOICE":[{"long":10000}],"MAX_RESULT_FOR_API_CHARGE":[{"long":10000}],"D1":[{"long":10}],"D2":[{"long":15}],"D3":[{"long":15}],"D4":[{"long":30}],"X1":[{"long":5}],"X2":[{"long":30}],"X3":[{"long":2}],"POSITIVE_THRESHOLD":[{"long":500}],"NEGATIVE_THRESHOLD":[{"long":-500}],"POSITIVE_THRESHOLD_CREDIT_NOTE_INVOICE":[{"long":300}],"POSITIVE_MARGIN_TYPE":[{"string":"PERCENTAGE"}],"POSITIVE_MARGIN":[{"long":10}],"NEGATIVE_MARGIN_TYPE":[{"string":"PERCENTAGE"}],"NEGATIVE_MARGIN":[{"long":10}],"AUTOMATIC_VALIDATION_DEADLINE":[{"long":5}],"OVER_THRESHOLD_REJECT_REASON":[{"string":"OVER_THRESHOLD"}],"OVER_MEDIAN_REJECT_REASON":[{"string":"OVER_MEDIAN"}],"REPORT_EMAIL":[{"string":"billing-report@example.org"}],"LITIGATION_SERVICE_EMAIL":[{"string":"litigation@example.org"}],"BASE_URL":[{"string":"http://127.0.0.1:8080"}]}'
where not exists (select 1 from crm_provider);
insert into billing_invoice_type (code)
select v.code from (values ('COM'), ('AVOIR')) as v(code)
where not exists (select 1 from billing_invoice_type t where t.code = v.code);
insert into ar_occ_template (code, description, occ_category)
select v.code, v.description, v.category from (values
    ('PAY_CRD', 'Carte bancaire', 'CREDIT'),
    ('PAY_CHK', U&'Ch\00E8que', 'CREDIT'),
    ('REF_CHK', U&'Remboursement par ch\00E8que', 'DEBIT'),
    ('REJ_CHK', U&'Rejet de ch\00E8que', 'DEBIT'),
    ('REJ_DBT_CHK', U&'Rejet de remboursement par ch\00E8que', 'CREDIT'),
    ('REJ_CRD', 'Rejet de paiement par carte', 'DEBIT'),
    ('REJ_DDT', U&'Rejet de pr\00E9l\00E8vement SEPA', 'DEBIT'),
    ('REJ_RDD', 'Rejet de virement SEPA', 'CREDIT'),
    ('WRITE_OFF', 'Passage en perte', 'CREDIT'),
    ('PRO_DIV', 'Passage en profit', 'DEBIT')) as v(code, description, category)
where not exists (select 1 from ar_occ_template t where t.code = v.code);
insert into wf_status (code)
select v.code from (values ('R0'), ('R1'), ('R2'), ('R2bis'), ('R3'), ('R3bis'), ('R4'), ('R5'), ('R6'), ('R7')) as v(code)
where not exists (select 1 from wf_status s where s.code = v.code);
