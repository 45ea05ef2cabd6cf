-- iuser.sqlite: the account on this device, its local profile, SMS history and notifications.
-- Built by aapt.sh: sqlite3 target/assets/iuser.sqlite < src/main/db/iuser.sql
-- Copied from the assets only when the file is not there yet (CopyAccDataBaseFromAsset).
BEGIN TRANSACTION;

-- The registered account. Column order is what DBHelper.SaveUserData inserts and what
-- GetUserData returns by position: [0] UserId, [1] UserPwd, [2] PinCode, [3] EncodeKey
-- ([1]-[3] are decrypted with Crypto.DecryptKey), [4] RegDate, [5] isVerified
-- ('false' until SignUp succeeds, then 'true'), [6] UserPhone, [7] UserMail.
-- Empty: with no verified row the first start leads to registration.
CREATE TABLE UserData (
    UserId     TEXT NOT NULL,
    UserPwd    TEXT,
    PinCode    TEXT,
    EncodeKey  TEXT,
    RegDate    TEXT,
    isVerified TEXT NOT NULL DEFAULT 'false',
    UserPhone  TEXT,
    UserMail   TEXT
);

-- Local profile (sys_ProfileActivity through SaveProfileData / GetProfileData, which reads
-- [1]-[7] by position). TelegramNo is already here, so AlterProfile's ALTER TABLE fails
-- harmlessly and TelegramNo stays at position 7.
CREATE TABLE MyProfile (
    ProfileId     INTEGER,
    ProfileName   TEXT,
    ProfileMobile TEXT,
    ProfileTel    TEXT,
    ProfileFax    TEXT,
    ProfileJob    TEXT,
    ProfileMail   TEXT,
    TelegramNo    TEXT
);

-- SMS history (addToSmsHistory, GetSmsHistory, GetInSmsHistory). MainActivity's history bar
-- pages through the smsLogId 'YCB' rows, newest SmsId first, reading SmsText and SmsDate
-- (yyyyMMddHHmmss). SmsId is the rowid, so MAX(SmsId)+1 on an empty table (NULL) still works.
CREATE TABLE SmsHistory (
    SmsId     INTEGER PRIMARY KEY,
    smsLogId  TEXT NOT NULL,
    SmsText   TEXT NOT NULL,
    SmsDate   TEXT NOT NULL,
    SmsType   INTEGER,
    isSuccess TEXT
);
INSERT INTO SmsHistory VALUES (1, 'YCB', 'مرحباً بك في خدمة الدفع. تم تفعيل حسابك بنجاح.', '20240101090000', 1, '1');
INSERT INTO SmsHistory VALUES (2, 'YCB', 'تم سداد مبلغ 1000 ريال للرقم 730000001 بنجاح.', '20240102103015', 1, '1');
INSERT INTO SmsHistory VALUES (3, 'YCB', 'تم سداد فاتورة الكهرباء للمشترك 123456 بمبلغ 2500 ريال.', '20240103141230', 1, '1');

-- Notifications (InsertNotification / GetNotification). Same definition as
-- DBHelper.CreateNotification, present from the start because MainActivity's bell reads it
-- before anything has been inserted.
CREATE TABLE iNotification (
    NotifyId     TEXT NOT NULL,
    MotifyTitle  TEXT,
    NotifyText   TEXT NOT NULL,
    NotifyDate   TEXT,
    NotifySender TEXT,
    PRIMARY KEY (NotifyId)
);

COMMIT;
