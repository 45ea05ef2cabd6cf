-- idata.sqlite: the app's data (menu, sync versions, lists, offers, help texts).
-- Built by aapt.sh: sqlite3 target/assets/idata.sqlite < src/main/db/idata.sql
-- Every table and column below is read or written by com.belsanex.app.DBHelper
-- (or by a query in res/values/sql.xml); seed rows are the bundled defaults that
-- SyncApp later replaces group by group.
BEGIN TRANSACTION;

-- Main menu (R.string.db_table). MainActivity loads the root with
--   Select * from iMenu where ItemId=1 and ItemNo<>ItemId and isDeleted=0 order by ItemIndex
-- reads ItemId, ItemNo, ItemTitle by name and the row by position:
-- [3] = screen title, [9] = action code (Integer.parseInt). Columns 4-7 are not read by
-- the code; they only keep ItemAction at position 9 and describe each entry.
CREATE TABLE iMenu (
    ItemId       INTEGER NOT NULL,      -- [0] parent level (1 = root)
    ItemNo       INTEGER NOT NULL,      -- [1] this entry
    ItemIndex    INTEGER NOT NULL,      -- [2] order within the level
    ItemTitle    TEXT    NOT NULL,      -- [3] title (default language, Arabic)
    ItemTitle_En TEXT,                  -- [4] English title (not read)
    ItemScreen   TEXT,                  -- [5] screen opened (not read)
    ItemPerm     INTEGER,               -- [6] WebAPIAsync.isPermitted index checked (not read)
    ItemService  TEXT,                  -- [7] SysParams availability OID checked (not read)
    isDeleted    INTEGER NOT NULL DEFAULT 0, -- [8]
    ItemAction   INTEGER NOT NULL       -- [9] MainActivity.mainMenue case
);
INSERT INTO iMenu VALUES (1, 2, 1, 'سداد الهاتف النقال', 'Mobile payment', 'MobilePaymentActivity', 1, NULL, 0, 2);
INSERT INTO iMenu VALUES (1, 3, 2, 'الباقات والعروض', 'Offers', 'OfferActivity', 2, NULL, 0, 1);
INSERT INTO iMenu VALUES (1, 4, 3, 'سداد الإنترنت ADSL', 'ADSL payment', 'TelePaymentActivity', 1, 'ADSLCollectServiceAvailable', 0, 3);
INSERT INTO iMenu VALUES (1, 5, 4, 'سداد الهاتف الثابت', 'Landline payment', 'TelePaymentActivity', 1, 'LandLineCollectServiceAvailable', 0, 4);
INSERT INTO iMenu VALUES (1, 6, 5, 'فواتير المياه', 'Water bills', 'SrvPaymentActivity', 1, 'WaterCollectServiceAvailable', 0, 5);
INSERT INTO iMenu VALUES (1, 7, 6, 'فواتير الكهرباء', 'Electricity bills', 'SrvPaymentActivity', 1, 'ElectricCollectServiceAvailable', 0, 6);
INSERT INTO iMenu VALUES (1, 8, 7, 'التقارير', 'Reports', 'ReportActivity', 9, NULL, 0, 7);
INSERT INTO iMenu VALUES (1, 9, 8, 'إدارة المستخدمين', 'Users management', 'ManagerActivity', 1, NULL, 0, 8);
INSERT INTO iMenu VALUES (1, 10, 9, 'النظام', 'System', 'SystemActivity', NULL, NULL, 0, 17);

-- Database version: DBHelper.isLast() treats verNo = 0 as current (dbVersionNo "0");
-- any other value makes MainActivity copy the asset again. UpdateDBVersion writes '0'.
CREATE TABLE ver (
    verNo INTEGER NOT NULL
);
INSERT INTO ver VALUES (0);

-- System parameters. Three kinds of rows:
--  * one version row per sync group SyncApp handles: OID upper case (SplitParams compares the
--    stored OID with the server's OID upper-cased), parameterType SYNCVERSION so that
--    InsertToSysParam's DELETE ... WHERE upper(parameterType)=? never removes them;
--  * SERVICEAVAILABILITY rows (GetServiceAvailability: upper(OID)=?, value '1' = available);
--  * SERVICEMINIMUMS rows (GetServiceMinmums: upper(OID)=?).
-- ParameterValue is TEXT so values compare as the strings the server sends.
CREATE TABLE SysParams (
    OID            TEXT NOT NULL,
    ParameterValue TEXT NOT NULL,
    parameterType  TEXT NOT NULL
);
INSERT INTO SysParams VALUES ('MTNOFFERS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('YMOFFERS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('SERVICEAVAILABILITY', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('SERVICEMINIMUMS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('MTNPAYMENTS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('SABAFONPAYMENTS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('ELECTRICREGIONS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('TRANSACTIONS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('WATERREGIONS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('USERSTATUS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('TRANSACTIONSTATUS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('SABAFONOFFERS', '1', 'SYNCVERSION');
INSERT INTO SysParams VALUES ('ADSLCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('LandLineCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('ElectricCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('WaterCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('YMCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('MTNCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('SABAFONCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('YTELCollectServiceAvailable', '1', 'SERVICEAVAILABILITY');
INSERT INTO SysParams VALUES ('PrepaidLoanAmount', '122', 'SERVICEMINIMUMS');
INSERT INTO SysParams VALUES ('MinimumBalanceTransferAmount', '1000', 'SERVICEMINIMUMS');
INSERT INTO SysParams VALUES ('MinimumNewUserStartingBalance', '10', 'SERVICEMINIMUMS');

-- Pick lists (InsertToListCode; GetPayList via R.string.sql_get_list_code; GetPayListValue).
-- MTNPAY / SFPAY: the amounts offered for 73 / 71 numbers. ListItemNo is the amount sent,
-- the label is what the amount field shows (at most 8 characters: the field's LengthFilter),
-- and no label is contained in another one (GetPayListValue matches with LIKE '%label%').
CREATE TABLE ListCode (
    ListItemNo    INTEGER NOT NULL,
    ListItemType  TEXT    NOT NULL,
    ItemLabel_Ar  TEXT    NOT NULL,
    ItemLabel_En  TEXT,
    ListItemOrder INTEGER NOT NULL DEFAULT 0
);
INSERT INTO ListCode VALUES (100, 'MTNPAY', '100 ر.ي', '100 YER', 1);
INSERT INTO ListCode VALUES (200, 'MTNPAY', '200 ر.ي', '200 YER', 2);
INSERT INTO ListCode VALUES (500, 'MTNPAY', '500 ر.ي', '500 YER', 3);
INSERT INTO ListCode VALUES (1000, 'MTNPAY', '1000 ر.ي', '1000 YER', 4);
INSERT INTO ListCode VALUES (2000, 'MTNPAY', '2000 ر.ي', '2000 YER', 5);
INSERT INTO ListCode VALUES (100, 'SFPAY', '100 ر.ي', '100 YER', 1);
INSERT INTO ListCode VALUES (300, 'SFPAY', '300 ر.ي', '300 YER', 2);
INSERT INTO ListCode VALUES (500, 'SFPAY', '500 ر.ي', '500 YER', 3);
INSERT INTO ListCode VALUES (1000, 'SFPAY', '1000 ر.ي', '1000 YER', 4);
INSERT INTO ListCode VALUES (3000, 'SFPAY', '3000 ر.ي', '3000 YER', 5);

-- Water (W) and electricity (E) areas (InsertToAria; GetAria via R.string.sql_get_aria,
-- which reads ItemNo and ItemName; SrvPaymentActivity sends ItemNo as the area). The first row
-- of each type, with an empty ItemNo, is the "choose the area" entry the screen starts on.
CREATE TABLE ListAria (
    ItemNo      INTEGER NOT NULL,
    ItemType    TEXT    NOT NULL,
    ItemName_Ar TEXT    NOT NULL,
    ItemName_En TEXT,
    ItemIndex   INTEGER NOT NULL DEFAULT 0,
    isDeleted   INTEGER NOT NULL DEFAULT 0
);
INSERT INTO ListAria VALUES ('', 'W', 'اختر المنطقة', 'Choose the area', 0, 0);
INSERT INTO ListAria VALUES (1, 'W', 'صنعاء', 'Sanaa', 1, 0);
INSERT INTO ListAria VALUES (2, 'W', 'عدن', 'Aden', 2, 0);
INSERT INTO ListAria VALUES (3, 'W', 'تعز', 'Taiz', 3, 0);
INSERT INTO ListAria VALUES (4, 'W', 'الحديدة', 'Hodeidah', 4, 0);
INSERT INTO ListAria VALUES ('', 'E', 'اختر المنطقة', 'Choose the area', 0, 0);
INSERT INTO ListAria VALUES (1, 'E', 'صنعاء', 'Sanaa', 1, 0);
INSERT INTO ListAria VALUES (2, 'E', 'عدن', 'Aden', 2, 0);
INSERT INTO ListAria VALUES (3, 'E', 'إب', 'Ibb', 3, 0);
INSERT INTO ListAria VALUES (4, 'E', 'المكلا', 'Mukalla', 4, 0);

-- Transaction types for the detailed report filter (InsertToTrans; GetTrans via
-- R.string.sql_trans, which reads TransId and TransName; PickerActivity parses the TransId
-- before the first '-').
CREATE TABLE Trans (
    TransId     INTEGER NOT NULL,
    TransNameAr TEXT    NOT NULL,
    TransNameEn TEXT,
    Indx        INTEGER NOT NULL DEFAULT 0
);
INSERT INTO Trans VALUES (1, 'سداد الهاتف النقال', 'Mobile payment', 1);
INSERT INTO Trans VALUES (2, 'إضافة باقة', 'Add offer', 2);
INSERT INTO Trans VALUES (3, 'سداد الإنترنت ADSL', 'ADSL payment', 3);
INSERT INTO Trans VALUES (4, 'سداد الهاتف الثابت', 'Landline payment', 4);
INSERT INTO Trans VALUES (5, 'فاتورة مياه', 'Water bill', 5);
INSERT INTO Trans VALUES (6, 'فاتورة كهرباء', 'Electricity bill', 6);
INSERT INTO Trans VALUES (7, 'تحويل رصيد', 'Balance transfer', 7);

-- Yemen Mobile offers (InsertToYEMOffers; GetOfferPrice, GetUIMType, GetBundelType and
-- R.string.sql_cust_offer read OfferId, OfferNameAr, OfferCost, OfferPrice, UIMType,
-- BundleType). MobileType: 2 = prepaid, 1 = postpaid.
CREATE TABLE iOffer (
    OfferId      INTEGER NOT NULL,
    MainOfferId  TEXT    NOT NULL DEFAULT '0',
    OfferNameAr  TEXT    NOT NULL,
    MobileType   INTEGER NOT NULL,
    OfferNameEn  TEXT,
    status       INTEGER NOT NULL DEFAULT 0,
    BundleType   INTEGER NOT NULL DEFAULT 0,
    UIMType      INTEGER NOT NULL DEFAULT 0,
    DesplayOrder INTEGER NOT NULL DEFAULT 0,
    IsMainOffer  INTEGER NOT NULL DEFAULT 0,
    OfferCost    NUMERIC NOT NULL,
    OfferPrice   NUMERIC NOT NULL,
    OfferPeriod  INTEGER NOT NULL DEFAULT 30
);
INSERT INTO iOffer VALUES (101, '0', 'باقة مكالمات شهرية', 2, 'Monthly calls bundle', 0, 1, 0, 1, 1, 1200, 1200, 30);
INSERT INTO iOffer VALUES (102, '0', 'باقة إنترنت شهرية', 2, 'Monthly internet bundle', 0, 2, 0, 2, 1, 2500, 2500, 30);
INSERT INTO iOffer VALUES (103, '0', 'باقة رسائل', 2, 'SMS bundle', 0, 0, 0, 3, 0, 300, 300, 30);
INSERT INTO iOffer VALUES (104, '0', 'باقة الفوترة الشهرية', 1, 'Postpaid monthly bundle', 0, 1, 0, 4, 1, 3000, 3000, 30);

-- MTN offers (InsertToMTNOffers; R.string.sql_offer_mtn reads OfferId, OfferName, OfferCost
-- for MobileType 2 = prepaid / 1 = postpaid).
CREATE TABLE iOffer_MTN (
    OfferId      INTEGER NOT NULL,
    MainOfferId  TEXT    NOT NULL DEFAULT '0',
    OfferNameAr  TEXT    NOT NULL,
    OfferNameEn  TEXT,
    MobileType   INTEGER NOT NULL,
    OfferCost    NUMERIC NOT NULL,
    status       INTEGER NOT NULL DEFAULT 0,
    DesplayOrder INTEGER NOT NULL DEFAULT 0
);
INSERT INTO iOffer_MTN VALUES (201, '0', 'باقة يومية', 'Daily bundle', 2, 100, 0, 1);
INSERT INTO iOffer_MTN VALUES (202, '0', 'باقة أسبوعية', 'Weekly bundle', 2, 500, 0, 2);
INSERT INTO iOffer_MTN VALUES (203, '0', 'باقة إنترنت شهرية', 'Monthly internet bundle', 2, 2000, 0, 3);
INSERT INTO iOffer_MTN VALUES (211, '0', 'باقة الفوترة الأساسية', 'Postpaid basic bundle', 1, 1500, 0, 4);
INSERT INTO iOffer_MTN VALUES (212, '0', 'باقة الفوترة الممتازة', 'Postpaid premium bundle', 1, 4000, 0, 5);

-- Sabafon offers (InsertToSFOffers; R.string.sql_offer_sbf reads OfferId, OfferName,
-- OfferCost, OfferType for MobileType 2 = prepaid / 1 = postpaid).
CREATE TABLE iOffer_SF (
    OfferId      INTEGER NOT NULL,
    MainOfferId  TEXT    NOT NULL DEFAULT '0',
    OfferNameAr  TEXT    NOT NULL,
    OfferNameEn  TEXT,
    MobileType   INTEGER NOT NULL,
    OfferCost    NUMERIC NOT NULL,
    status       INTEGER NOT NULL DEFAULT 1,
    DesplayOrder INTEGER NOT NULL DEFAULT 0,
    OfferType    TEXT    NOT NULL DEFAULT '0',
    OfferNo      TEXT
);
INSERT INTO iOffer_SF VALUES (301, '0', 'باقة مكالمات يومية', 'Daily calls bundle', 2, 150, 1, 1, '1', '301');
INSERT INTO iOffer_SF VALUES (302, '0', 'باقة إنترنت أسبوعية', 'Weekly internet bundle', 2, 700, 1, 2, '2', '302');
INSERT INTO iOffer_SF VALUES (303, '0', 'باقة شاملة شهرية', 'Monthly all-in bundle', 2, 2500, 1, 3, '1', '303');
INSERT INTO iOffer_SF VALUES (311, '0', 'باقة الفوترة الشهرية', 'Postpaid monthly bundle', 1, 3500, 1, 4, '1', '311');

-- Account types (DBHelper.getAccountTypeById: R.string.ycb_acount_sql, or
-- select * from iAccType WHERE AccId=?).
CREATE TABLE iAccType (
    AccId   INTEGER NOT NULL,
    AccName TEXT    NOT NULL
);
INSERT INTO iAccType VALUES (1, 'حساب رئيسي');
INSERT INTO iAccType VALUES (2, 'حساب فرعي');

-- Help texts (DBHelper.GetHelp via R.string.sql_help, reading ItemText).
-- HelpType 1: ContactActivity shows the first row (the same way).
-- HelpType 2: SubscribeActivity shows the first row ('\r' becomes a line break).
-- HelpType 3: ForgetPwdActivity dials row 1 (vendor) and row 2 (agent) with ACTION_CALL,
--             so these must be bare phone numbers (placeholders here).
CREATE TABLE iHelp (
    HelpType  INTEGER NOT NULL,
    ItemIndex INTEGER NOT NULL DEFAULT 0,
    ItemText  TEXT    NOT NULL
);
INSERT INTO iHelp VALUES (2, 1, 'للاشتراك في الخدمة:' || char(13) || '1- قم بزيارة أقرب وكيل معتمد.' || char(13) || '2- قدّم صورة الهوية الشخصية ورقم هاتفك.' || char(13) || '3- ستصلك رسالة بتفعيل حسابك ثم سجّل من هذا التطبيق.');
INSERT INTO iHelp VALUES (1, 1, 'للتواصل معنا:' || char(13) || 'الدعم الفني: 700000001' || char(13) || 'المبيعات: 700000002');
INSERT INTO iHelp VALUES (3, 1, '700000001');
INSERT INTO iHelp VALUES (3, 2, '700000002');

COMMIT;
