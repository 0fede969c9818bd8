package com.milavio.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.orhanobut.logger.Logger;
import com.milavio.comparator.BackupDateComparator;
import com.milavio.data.backup.AccountMetaData;
import com.milavio.data.backup.BackupContact;
import com.milavio.data.backup.BackupInformationV2;
import com.milavio.data.backup.BackupMetaData;
import com.milavio.data.backup.BackupMetaDataV2;
import com.milavio.data.backup.DeviceMetaData;
import com.milavio.data.backup.VcardMetaData;
import com.milavio.data.contact.Contact;
import com.milavio.data.contact.ContactAddress;
import com.milavio.data.contact.ContactEmail;
import com.milavio.data.contact.ContactEvent;
import com.milavio.data.contact.ContactPhone;
import com.milavio.data.filterresult.ContactAccount;
import com.milavio.domain.features.user.UserInteractor;
import com.milavio.generators.VcardGeneratorByAccounts;
import com.milavio.generators.VcardGeneratorByIds;
import com.milavio.interfaces.OnNetworkProgressListener;
import com.milavio.model.remote.helpers.PRByteArrRequestBody;
import com.milavio.runnables.BackupContactsRunnable;
import com.milavio.services.SilentBackupCoroutineWorker;
import com.milavio.ui.fragments.backup.BackupFragment;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.AppUtils;
import com.milavio.utils.DeviceUtils;
import com.milavio.utils.FCMUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.OkHttpUtils;
import com.milavio.utils.PermissionUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;
import com.milavio.utils.UrlUtils;
import com.milavio.vcards.Account;
import com.milavio.vcards.Vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import kotlin.Lazy;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class BackupLogic extends BaseLogic {

    public static final int SERVER_BACKUP_SCHEDULE_TYPE_MANUAL = 0;
    public static final int SERVER_BACKUP_SCHEDULE_TYPE_AUTO = 1;
    public static final int SERVER_BACKUP_SCHEDULE_TYPE_INITIAL = 2;
    public static final MediaType MEDIA_TYPE_VCARD = MediaType.parse("MIMEType.textVcard" + ".text");
    public static final MediaType MEDIA_TYPE_DATA = MediaType.parse("MIMEType.applicationJson" + ".text");
    private static BackupLogic instance;
    private ExecutorService executor;
    /**
     * Only manual backups (type 0) read this flag.
     */
    private boolean stopBackup;
    private Lazy<UserInteractor> userInteractorLazy = KoinJavaComponent.inject(UserInteractor.class);

    private BackupLogic() {
    }

    /**
     * Appends a single contact's vCard to vcfPath, creating the file if needed. Every exception is
     * printed and swallowed. If the generator returns nothing for the id, get(0) throws and the
     * contact is skipped without notice.
     */
    private void writeContactVcardToFile(Context context, long contactId, String vcfPath) {
        try {
            VcardGeneratorByIds vcardGeneratorByIds = new VcardGeneratorByIds();
            HashSet<Long> ids = new HashSet<>();
            ids.add(contactId);
            ArrayList<Vcard> vCards = vcardGeneratorByIds.start(context, ids);
            Vcard vCard = vCards.get(0);
            File file = new File(vcfPath);
            String vcardIos = "";
            if (!file.exists()) {
                file.createNewFile();
            }
            vcardIos = vcardGeneratorByIds.createVcardString(context, vCard);
            try {
                // Append mode lets repeated calls for one account build up a single multi-contact
                // file.
                FileOutputStream writer = new FileOutputStream(file, true);
                writer.write(vcardIos.getBytes());
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the whole multipart form as a UTF-8 string in memory, then gzips it. Memory use
     * grows with the combined size of all vCard files.
     */
    private byte[] gzipMultipartBody(String boundary, List<MultipartBody.Part> parts) throws IOException {
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder(boundary);
        multipartBuilder.setType(MultipartBody.FORM);
        for (MultipartBody.Part part : parts) {
            multipartBuilder.addPart(part);
        }

        RequestBody uploadFile = multipartBuilder.build();
        String body = bodyToString(uploadFile);
        ByteArrayOutputStream zipMpByteArrStream = new ByteArrayOutputStream();
        OutputStream outputStream = new GZIPOutputStream(zipMpByteArrStream);
        outputStream.write(body.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        // close() finishes the deflate stream and writes the gzip trailer. Calling toByteArray()
        // before this would return a truncated archive.
        outputStream.close();

        byte[] zippedMpBytes = zipMpByteArrStream.toByteArray();
        return zippedMpBytes;
    }

    /**
     * Maps a stored V2 record onto the current metadata class. Type 722 becomes backup type 2, 721
     * becomes 1, and every other value becomes 0. The device fields describe the device doing the
     * conversion, not the one that made the backup.
     */
    private BackupMetaData convertV2ToMetaData(Context context, BackupMetaDataV2 backupMetaDataV2) {
        BackupMetaData metaData = new BackupMetaData();
        metaData.setOnDeviceState(3);
        metaData.setInitial(false);
        metaData.setBackupDateMillis(backupMetaDataV2.getDate());
        metaData.setNumOfContacts(backupMetaDataV2.getCount());
        metaData.setBackupSize(backupMetaDataV2.getByteSize());
        metaData.setAdditionalData("");
        metaData.setBackupDetailsTitle("");
        switch (backupMetaDataV2.getType()) {
            case 722:
                metaData.setBackupType(2);
                metaData.setBackupTitle("Merge Backup");
                break;
            case 721:
                metaData.setBackupType(1);
                metaData.setBackupTitle("Delete Backup");
                break;
            default:
                metaData.setBackupType(0);
                metaData.setBackupTitle("Full Backup");
        }

        //convert vcard metadata list
        ArrayList<VcardMetaData> metaDataArrayList = new ArrayList<>();
        ArrayList<BackupInformationV2> backupInfoList = backupMetaDataV2.getBackupInfoList();
        if (backupInfoList != null) {
            for (BackupInformationV2 metaDataV2 : backupInfoList) {
                // Null entries are skipped. An entry without an account key keeps a null account,
                // which metaDataToJson cannot serialise.
                if (metaDataV2 == null) {
                    continue;
                }

                VcardMetaData vCardMetaData = new VcardMetaData();
                vCardMetaData.setNumOfContacts(metaDataV2.getCount());
                vCardMetaData.setPath(metaDataV2.getVcfPath());
                vCardMetaData.setFileName(metaDataV2.getFilename());

                String accStr = metaDataV2.getAccountKey();
                if (accStr != null) {
                    // The key must contain "_", otherwise split[1] throws. Only the first two
                    // segments are used. For example, "t_name" gives type "t" and email "name",
                    // and anything after a second "_" is dropped.
                    String[] split = accStr.split("_");
                    String type = split[0];
                    String email = split[1];
                    type = type.trim();
                    email = email.trim();

                    AccountMetaData vCardAccount = new AccountMetaData();
                    vCardAccount.setAccountType(type);
                    vCardAccount.setEmail(email);
                    vCardAccount.setName(email);
                    vCardAccount.setUniqueId(accStr);

                    vCardMetaData.setAccount(vCardAccount);
                }

                metaDataArrayList.add(vCardMetaData);
            }
        }
        metaData.setVcards(metaDataArrayList);

        //convert device metadata
        metaData.setDevice(createDeviceMetaData(context));
        return metaData;
    }

    private DeviceMetaData createDeviceMetaData(Context context) {
        DeviceMetaData metaDataDevice = new DeviceMetaData();
        metaDataDevice.setDeviceType(Build.MANUFACTURER);
        metaDataDevice.setName(Build.MODEL);
        metaDataDevice.setOs("Android");
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        metaDataDevice.setUniqueId(uniqueId);
        return metaDataDevice;
    }

    private BackupContact createBackupContact(VCard vCard) {
        BackupContact BackupContact = new BackupContact(vCard);
        BackupContact.setDisplayName(getFormattedName(vCard));
        return BackupContact;
    }

    /**
     * Builds the metadata JSON part. The device, the vcards list and each vcard's account must be
     * non-null, or a NullPointerException is thrown. "lsm_tos" is always sent as true.
     */
    private String metaDataToJson(BackupMetaData metaData) throws JSONException {
        JSONObject jBackupMetaData = new JSONObject();

        jBackupMetaData.put("app_id", metaData.getApp_id());
        jBackupMetaData.put("app_version", metaData.getApp_version());
        jBackupMetaData.put("backup_type", metaData.getBackupType());
        jBackupMetaData.put("os_version", metaData.getOs_version());
        jBackupMetaData.put("schedule_type", metaData.getScheduleType());

        DeviceMetaData metaDataDevice = metaData.getDevice();
        JSONObject jDeviceMetaData = new JSONObject();
        jDeviceMetaData.put("device_type", metaDataDevice.getDeviceType());
        jDeviceMetaData.put("name", metaDataDevice.getName());
        jDeviceMetaData.put("os", metaDataDevice.getOs());
        jDeviceMetaData.put("unique_id", metaDataDevice.getUniqueId());

        jBackupMetaData.put("device", jDeviceMetaData);

        JSONArray vcards = new JSONArray();
        for (VcardMetaData vcardMetaData : metaData.getVcards()) {
            JSONObject jVcard = new JSONObject();
            jVcard.put("filename", vcardMetaData.getFileName());

            AccountMetaData account = vcardMetaData.getAccount();
            JSONObject jAccount = new JSONObject();
            jAccount.put("account_type", account.getAccountType());
            jAccount.put("email", account.getEmail());
            jAccount.put("name", account.getName());
            jAccount.put("unique_id", account.getUniqueId());
            jVcard.put("account", jAccount);
            vcards.put(jVcard);
        }
        jBackupMetaData.put("vcards", vcards);


        jBackupMetaData.put("lsm_opt_in", OptOutLogic.getInstance().readOptInPref());
        jBackupMetaData.put("lsm_tos", true);
        jBackupMetaData.put("lusha_opt_in", userInteractorLazy.getValue().isAcceptLushaOptIn());

        return jBackupMetaData.toString();
    }

    /**
     * Returns null when there are no contacts. Type 4 keeps the files under the initial backup
     * path and the metadata unsaved.
     */
    private BackupMetaData createInitialBackup(Context context) {
        BackupMetaData metaData = getInstance().backupAllContacts(context, 4, null);
        if (metaData != null) {
            metaData.setAdditionalData("");
            metaData.setBackupDetailsTitle("");
            metaData.setBackupTitle("Initial Backup");
            metaData.setScheduleType(SERVER_BACKUP_SCHEDULE_TYPE_INITIAL);
        }
        return metaData;
    }

    /**
     * Joins street, PO box, locality and country with ", "; region and postal code are left out.
     * For example, street "1 Main St", locality "Springfield" and country "US" give "1 Main St,
     * Springfield, US". Returns null when no address has any of these parts.
     */
    private ArrayList<ContactAddress> extractAddresses(VCard vCard) {
        ArrayList<ContactAddress> addresses = new ArrayList<>();
        if (vCard.getAddresses() != null && vCard.getAddresses().size() > 0) {
            for (Address adr : vCard.getAddresses()) {
                ArrayList<String> addrChunks = new ArrayList<>();
                String addressData;
                if (adr != null) {
                    if (adr.getStreetAddress() != null) {
                        addrChunks.add(adr.getStreetAddress());
                    }
                    if (adr.getPoBox() != null) {
                        addrChunks.add(adr.getPoBox());
                    }
                    if (adr.getLocality() != null) {
                        addrChunks.add(adr.getLocality());
                    }
                    if (adr.getCountry() != null) {
                        addrChunks.add(adr.getCountry());
                    }

                    if (!addrChunks.isEmpty()) {
                        addressData = TextUtils.join(", ", addrChunks);
                        String type = "missing";
                        List<AddressType> addrTypes = adr.getTypes();
                        // The first type that is neither "pref" nor empty is used. If there is
                        // none, the type stays "missing". The same rule applies to emails and
                        // phones.
                        for (AddressType atype : addrTypes) {
                            if (!atype.getValue().toLowerCase(Locale.getDefault()).equals("pref") &&
                                    !atype.getValue().isEmpty()) {
                                type = atype.getValue();
                                break;
                            }
                        }

                        addresses.add(new ContactAddress(addressData, type, 1));
                    }
                }
            }
        }
        return addresses.isEmpty() ? null : addresses;
    }

    /**
     * Lazily created with no synchronisation. After killLogic, the next call builds a fresh
     * instance with stopBackup false and no executor.
     */
    public static BackupLogic getInstance() {
        if (instance == null) {
            instance = new BackupLogic();
        }
        return instance;
    }

    /**
     * The output follows the order of ids. Ids missing from the contacts map are skipped, so the
     * list can be shorter than ids.
     */
    private ArrayList<Contact> loadContactsByIds(Context context, Collection<Long> ids) {
        LinkedHashMap<Long, Contact> contactsMap = BackThreadLogic.getInstance().getAllContactsMap(context);
        ArrayList<Contact> contactList = new ArrayList<>();

        for (long id : ids) {
            if (contactsMap.containsKey(id)) {
                contactList.add(contactsMap.get(id));
            }
        }
        return contactList;
    }

    private String getFormattedName(VCard vCard) {
        String contactName = "";
        if (vCard.getFormattedName() != null) {
            contactName = vCard.getFormattedName().getValue();
        }
        return contactName;
    }

    private ArrayList<ContactEmail> extractEmails(VCard vCard) {
        ArrayList<ContactEmail> emails = new ArrayList<>();
        if (vCard.getEmails() != null && vCard.getEmails().size() > 0) {
            for (Email email : vCard.getEmails()) {
                if (email != null) {
                    String emailAddress = email.getValue();
                    List<EmailType> emailTypes = email.getTypes();
                    String type = "missing";
                    for (EmailType itype : emailTypes) {
                        if (!itype.getValue().toLowerCase(Locale.getDefault()).equals("pref") &&
                                !itype.getValue().isEmpty()) {
                            type = itype.getValue();
                            break;
                        }
                    }
                    emails.add(new ContactEmail(emailAddress, type, 1));
                }
            }
        }
        return emails.isEmpty() ? null : emails;
    }

    /**
     * Birthdays get type 3 and anniversaries get type 1. Each date is stored twice: once as locale
     * text and once as "yyyy-MM-dd". For example, 1 March 2000 gives "March 01, 2000",
     * "2000-03-01" and day of year 61, because 2000 is a leap year.
     */
    private ArrayList<ContactEvent> extractEvents(VCard vCard) {
        ArrayList<ContactEvent> events = new ArrayList<>();
        //birthdays
        if (vCard.getBirthdays() != null && vCard.getBirthdays().size() > 0) {
            for (Birthday bday : vCard.getBirthdays()) {
                if (bday != null) {
                    Date date = bday.getDate();
                    String formattedDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    String dataBaseStringDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                    ContactEvent event = new ContactEvent();
                    event.setDate(formattedDate);
                    event.setDayOfYear(dayOfYear);
                    event.setDatabaseValue(dataBaseStringDate);
                    event.setType(3);
                    events.add(event);
                }
            }
        }
        //anniversaries
        if (vCard.getAnniversaries() != null && vCard.getAnniversaries().size() > 0) {
            for (Anniversary anniversary : vCard.getAnniversaries()) {
                if (anniversary != null) {
                    Date date = anniversary.getDate();
                    String formattedDate = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(date);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    String dataBaseStringDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                    ContactEvent event = new ContactEvent();
                    event.setDate(formattedDate);
                    event.setDayOfYear(dayOfYear);
                    event.setDatabaseValue(dataBaseStringDate);
                    event.setType(1);
                    events.add(event);
                }
            }
        }
        return events.isEmpty() ? null : events;
    }

    /**
     * Only the first TITLE is kept. The notes and organisation extractors below likewise keep only
     * the first value.
     */
    private String extractJobTitle(VCard vCard) {
        String jobTitle = null;
        if (vCard.getTitles() != null && vCard.getTitles().size() > 0) {
            Title title = vCard.getTitles().get(0);
            if (title != null) {
                jobTitle = title.getValue();
            }
        }
        return jobTitle;
    }

    private String extractNotes(VCard vCard) {
        String notes = null;
        if (vCard.getNotes() != null && vCard.getNotes().size() > 0) {
            Note note = vCard.getNotes().get(0);
            if (note != null) {
                notes = note.getValue();
            }
        }
        return notes;
    }

    private String extractCompany(VCard vCard) {
        String company = null;
        if (vCard.getOrganization() != null && vCard.getOrganization().getValues().size() > 0) {
            company = vCard.getOrganization().getValues().get(0);
        }
        return company;
    }

    private ArrayList<ContactPhone> extractPhones(VCard vCard) {
        ArrayList<ContactPhone> phones = new ArrayList<>();
        if (vCard.getTelephoneNumbers() != null && vCard.getTelephoneNumbers().size() > 0) {
            for (Telephone phone : vCard.getTelephoneNumbers()) {
                if (phone != null) {
                    String phoneNumber = phone.getText();
                    List<TelephoneType> phoneTypes = phone.getTypes();
                    String type = "missing";

                    for (TelephoneType itype : phoneTypes) {
                        if (!itype.getValue().toLowerCase(Locale.getDefault()).equals("pref") &&
                                !itype.getValue().isEmpty()) {
                            type = itype.getValue();
                            break;
                        }
                    }
                    phones.add(new ContactPhone(phoneNumber, type, 2, 0));
                }
            }
        }
        return phones.isEmpty() ? null : phones;
    }

    private void incrementInitialFailsCount() {
        int currentCount = getCurrentInitialBackupFailsCount();
        currentCount++;
        FilesUtils.saveToPreferences("current_initial_fails_count", currentCount);
    }

    private void incrementInitialBackupVersion() {
        int currentVersion = getCurrentInitialBackupVersion() + 1;
        FilesUtils.saveToPreferences("current_initial_backup_version", currentVersion);
    }

    /**
     * Deserialises every file in the metadata directory. V2 records are converted and saved again
     * in the current format, and files of any other type are ignored. Returns null rather than an
     * empty list when nothing loads.
     */
    private ArrayList<BackupMetaData> loadBackupMetaDataList(Context context) {
        ArrayList<BackupMetaData> backupsInfo = new ArrayList<>();
        File metaDataDir = new File(FilesUtils.getBackupMetaDataPath());
        File[] metaDataFiles = metaDataDir.listFiles();
        if (metaDataFiles != null) {
            for (File file : metaDataFiles) {
                Object loadedBackupMetaData = FilesUtils.loadFile(file.getPath());
                if (loadedBackupMetaData instanceof BackupMetaData) {
                    BackupMetaData backupMetaData = (BackupMetaData) loadedBackupMetaData;
                    backupsInfo.add(backupMetaData);
                } else if (loadedBackupMetaData instanceof BackupMetaDataV2) {
                    BackupMetaData data = convertV2ToMetaData(context,
                            (BackupMetaDataV2) loadedBackupMetaData);
                    saveBackupMetaDataToSd(data);
                    backupsInfo.add(data);
                }
            }
        }
        return backupsInfo.isEmpty() ? null : backupsInfo;
    }

    /**
     * Serialises the body, including part headers and boundaries, into an in-memory buffer and
     * decodes it as UTF-8.
     */
    private String bodyToString(final RequestBody request) throws IOException {
        final Buffer buffer = new Buffer();
        request.writeTo(buffer);
        return buffer.readUtf8();
    }

    /**
     * Groups the selected ids by visible account and writes one .vcf per account under the vCards
     * path, in a directory named after the current millis. A contact found in several visible
     * accounts is written once for each. Ids that belong only to hidden accounts are dropped.
     * Returns without notifying anyone when there is no accounts map.
     */
    public void backThreadBackupContacts(Context context, int backupType, ArrayList<Long> contactIds) {
        AccountsLogic accountsLogic = AccountsLogic.getInstance();

        LinkedHashMap<String, ArrayList<Long>> contactsByAccount = new LinkedHashMap<>();

        LinkedHashMap<String, ContactAccount> accountsMap = accountsLogic.getAccountsMap(context);
        if (accountsMap == null) {
            return;
        }

        for (ContactAccount account : accountsMap.values()) {
            if (!accountsLogic.isAccountVisible(context, account)) {
                continue;
            }

            for (Long id : contactIds) {
                if (account.getContactsIds().contains(id)) {
                    String accountKey = account.getKey();
                    if (contactsByAccount.containsKey(accountKey)) {
                        contactsByAccount.get(accountKey).add(id);
                    } else {
                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(id);
                        contactsByAccount.put(accountKey, ids);
                    }
                }
            }
        }

        //create backup meta data
        long timeInMillis = System.currentTimeMillis();
        String path = FilesUtils.getVcardsPath() + File.separator + timeInMillis;

        File backupDirectory = new File(path);
        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs();
        }

        BackupMetaData metaData = new BackupMetaData();
        metaData.setBackupType(backupType);
        metaData.setBackupDateMillis(timeInMillis);
        int totalVcardsCount = contactIds.size();
        metaData.setNumOfContacts(totalVcardsCount);
        metaData.setAdditionalData("");
        metaData.setBackupTitle("");
        // the device, as the full backup records it (the backups list and the upload read it)
        metaData.setDevice(createDeviceMetaData(context));
        String details = "";

        ArrayList<VcardMetaData> vcardMetaDataList = new ArrayList<>();
        long backupSize = 0;
        int progressCount = 0;
        for (String accKey : contactsByAccount.keySet()) {
            ContactAccount account = accountsMap.get(accKey);
            int contactsCount = contactsByAccount.get(accKey).size();

            String filename = account.getName() + " (" + contactsCount + ")" + ".vcf";
            String vcfPath = path + File.separator + filename;

            VcardMetaData vcardMetaData = new VcardMetaData();
            vcardMetaData.setNumOfContacts(contactsCount);
            vcardMetaData.setPath(vcfPath);

            AccountMetaData accountMetaData = new AccountMetaData();
            accountMetaData.setAccountType(account.getType());
            accountMetaData.setEmail(account.getEmail());
            accountMetaData.setName(account.getName());
            accountMetaData.setUniqueId(account.getKey());
            vcardMetaData.setAccount(accountMetaData);

            ArrayList<Contact> accountContacts = loadContactsByIds(context, contactsByAccount.get(accKey));

            for (Contact contact : accountContacts) {
                progressCount++;

                String contactName = contact.getDisplayName();
                Bundle bundle = new Bundle();
                // For example, 3 of 8 contacts gives 37, truncated.
                bundle.putInt("progress_bar_value", (int) (((double) progressCount / totalVcardsCount) * 100));
                bundle.putInt("completed_process_value", progressCount);
                bundle.putInt("total_process_value", totalVcardsCount);
                bundle.putLong("current_contact_id", contact.getId());
                bundle.putString("current_contact_name", contactName);
                notifyDataDoneAllUiHandlers(bundle, 1000);

                String lookupKey = contact.getLookupKey();
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                writeContactVcardToFile(context, contact.getId(), vcfPath);
                if (details == null || details.isEmpty()) {
                    details = contactName;
                } else {
                    // Names are appended while the text is under 100 characters, so the title can
                    // end up longer. For example, 95 characters plus ", Alexandra" gives 106.
                    if (details.length() < 100) {
                        details += ", " + contactName;
                    }
                }
            }
            File vcard = new File(vcfPath);
            long vcardSize = vcard.length();
            vcardMetaData.setSize(vcardSize);
            backupSize += vcardSize;
            vcardMetaDataList.add(vcardMetaData);
        }

        metaData.setBackupDetailsTitle(details);
        metaData.setVcards(vcardMetaDataList);
        metaData.setBackupSize(backupSize);
        metaData.setOnDeviceState(3);

        saveBackupMetaDataToSd(metaData);
        notifyDataDoneAllUiHandlers(metaData, 704);
    }

    /**
     * Restores each contact into the account whose map key equals the stored unique id, which is
     * the account key. When there is no such account, the default account is used. It stops at the first
     * failure and returns false, and contacts inserted before that stay in the database.
     */
    public boolean backThreadRestoreVcards(Context context, ArrayList<BackupContact> backupContacts) {
        if (backupContacts == null) {
            String exception = "Exception: %s, %s() -> %s";
            String name = getSimplerName();
            String method = "backThreadRestoreVcards";
            String message = String.format(exception, name, method, "metaData == null");
            FirebaseCrashlytics.getInstance().recordException(new Throwable(message));
            return false;
        }

        LinkedHashMap<String, ContactAccount> accountsMap = AccountsLogic.getInstance().getAccountsMap(context);

        for (BackupContact BackupContact : backupContacts) {
            AccountMetaData accountData = BackupContact.getAccount();
            String accId = accountData.getUniqueId();
            boolean accountExists = accountsMap.containsKey(accId);
            ContactAccount account;

            if (accountExists) {
                account = accountsMap.get(accId);
            } else {
                account = AccountsLogic.getInstance().getDefaultAccount(context);
            }

            try {
                Bitmap bitmap = null;
                VCard vCard = BackupContact.getVcard();
                Contact contact = createContactFromVcard(vCard);
                byte[] photo = getPhotosFromVcard(vCard);
                if (photo != null) {
                    bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                }
                ContactsLogic.getInstance().insertContactToDatabase(context.getContentResolver(), contact, account, bitmap);
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Backup type 0 is manual: it can be cancelled through stopBackup, and its metadata is saved.
     * Type 4 is initial: it writes under the initial backup path and tells the generator it is an
     * initial run. Returns null when cancelled or when no account has any contact.
     */
    public BackupMetaData backupAllContacts(Context context, int backupType, BackupFragment.OnProgressListener listener) {
        boolean isManualBackup = backupType == 0;

        boolean isInitialBackup = backupType == 4;

        // Cancellation is checked before generation, after generation, and before each contact.
        // stopBackup is never cleared here, so the caller must reset it before the next manual
        // run.
        if (isManualBackup && stopBackup) {
            return null;
        }

        VcardGeneratorByAccounts vcardGeneratorByAccounts = new VcardGeneratorByAccounts();
        HashMap<Account, ArrayList<Vcard>> accVcards = vcardGeneratorByAccounts.start(context, isInitialBackup);

        if (isManualBackup && stopBackup) {
            return null;
        }

        int contactsCount = 0;

        for (ArrayList<Vcard> v : accVcards.values()) {
            contactsCount += v.size();
        }

        if (contactsCount == 0) {
            return null;
        }

        /*let the UI know that backup started*/
        if (listener != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("first_progress_update", true);
            bundle.putInt("progress_bar_value", 0);
            bundle.putInt("completed_process_value", 0);
            bundle.putInt("total_process_value", contactsCount);
            bundle.putLong("current_contact_id", 0L);
            bundle.putString("current_contact_name", "");
            listener.onProgress(bundle);
        }

        long timeInMillis = System.currentTimeMillis();
        String backupLocation = isInitialBackup ? FilesUtils.getInitialBackupPath() : FilesUtils.getVcardsPath();
        String path = backupLocation + File.separator + timeInMillis;
        File backupDirectory = new File(path);
        if (!backupDirectory.exists()) {
            backupDirectory.mkdirs();
        }

        BackupMetaData backupMetaData = new BackupMetaData();
        backupMetaData.setBackupType(backupType);
        backupMetaData.setInitial(isInitialBackup);
        backupMetaData.setAdditionalData("");
        backupMetaData.setBackupDetailsTitle("");
        backupMetaData.setBackupTitle("Full Backup");
        backupMetaData.setBackupDateMillis(timeInMillis);
        backupMetaData.setBackupDate(null);
        backupMetaData.setNumOfContacts(contactsCount);

        ArrayList<VcardMetaData> vcardMetaDataList = new ArrayList<>();
        long backupSize = 0;

        int progressCounter = 0;
        for (Map.Entry<Account, ArrayList<Vcard>> entry : accVcards.entrySet()) {
            Account account = entry.getKey();

            ArrayList<Vcard> vcards = entry.getValue();
            String accountName = account.name;
            int vcardsCount = vcards.size();
            String vcfFileName = String.format("%s_%s_%s.vcf", FCMUtils.fakedTokenGenerator(10), accountName,
                    StringsUtils.getBackupFileDateString(System.currentTimeMillis()));

            String vcfPath = path + File.separator + vcfFileName;
            Logger.d("File Name: " + vcfFileName);
            Logger.d("File Path: " + vcfPath);

            VcardMetaData vcardMetaData = new VcardMetaData();
            vcardMetaData.setNumOfContacts(vcardsCount);
            vcardMetaData.setPath(vcfPath);
            vcardMetaData.setFileName(vcfFileName);

            AccountMetaData accountMetaData = new AccountMetaData();
            accountMetaData.setAccountType(account.type);
            accountMetaData.setEmail(account.email);
            accountMetaData.setName(account.name);
            accountMetaData.setUniqueId(account.key);
            vcardMetaData.setAccount(accountMetaData);

            File vCardFile = new File(vcfPath);
            for (Vcard vcard : vcards) {
                if (isManualBackup && stopBackup) {
                    // A cancelled run returns here and leaves the files already written in the
                    // timestamp directory.
                    return null;
                }
                progressCounter++;

                // The percentage is truncated. For example, 1 of 3 contacts gives 33, and the last
                // contact always gives 100.
                int progressValue = (int) (((double) progressCounter / contactsCount) * 100);
                if (listener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("first_progress_update", false);
                    bundle.putInt("progress_bar_value", progressValue);
                    bundle.putInt("completed_process_value", progressCounter);
                    bundle.putInt("total_process_value", contactsCount);
                    bundle.putLong("current_contact_id", vcard.id);
                    String contactName = vcard.name != null ? vcard.name.getDisplayName() : "";
                    bundle.putString("current_contact_name", contactName);
                    listener.onProgress(bundle);
                }

                String vcardIos = vcardGeneratorByAccounts.createVcardString(vcard);

                try {
                    // The file is opened in append mode for each contact, so every vCard of the
                    // account lands in one .vcf file. A failed write is only printed, and the loop
                    // moves on to the next contact.
                    FileOutputStream writer = new FileOutputStream(vCardFile, true);
                    writer.write(vcardIos.getBytes());
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            long vcardSize = vCardFile.length();
            vcardMetaData.setSize(vcardSize);
            vcardMetaDataList.add(vcardMetaData);

            backupSize += vcardSize;
        }
        backupMetaData.setVcards(vcardMetaDataList);
        backupMetaData.setBackupSize(backupSize);

        DeviceMetaData metaDataDevice = new DeviceMetaData();
        metaDataDevice.setDeviceType(Build.MANUFACTURER);
        metaDataDevice.setName(Build.MODEL);
        metaDataDevice.setOs("Android");
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        metaDataDevice.setUniqueId(uniqueId);
        backupMetaData.setDevice(metaDataDevice);

        backupMetaData.setOnDeviceState(3);


        // Only manual backups are persisted here. Initial backups exist only in the returned
        // object, which startInitialBackup hands straight to uploadBackup.
        if (isManualBackup) {
            saveBackupMetaDataToSd(backupMetaData);
        }
        return backupMetaData;
    }

    /**
     * Automatic backups are a subscription; the app has no billing, so nobody is subscribed.
     */
    public boolean isSubscribedAutoBackup() {
        return false;
    }

    /**
     * This cancels every WorkManager job of the app, not only the silent backup jobs.
     */
    public void cancelSilentBackupJob(Context ctx) {
        WorkManager.getInstance(ctx).cancelAllWork();
        Logger.e("-- cancel silent backup job");
    }

    /**
     * hasStructuredName is true only for a non-empty formatted name. hasPhones relies on
     * extractPhones returning null, not an empty list, when there are no numbers.
     */
    public Contact createContactFromVcard(VCard vcard) {
        Contact contact = new Contact();

        contact.setDisplayName(getFormattedName(vcard));
        contact.setHasStructuredName(!contact.getDisplayName().isEmpty());
        contact.setCompany(extractCompany(vcard));
        contact.setJobTitle(extractJobTitle(vcard));
        contact.setPhones(extractPhones(vcard));
        contact.setHasPhones(contact.getPhones() != null);
        contact.setEmails(extractEmails(vcard));
        contact.setEvents(extractEvents(vcard));
        contact.setAddresses(extractAddresses(vcard));
        contact.setNotes(extractNotes(vcard));

        return contact;
    }

    /**
     * The metadata file is "<millis>.ser", and the vCards live in a directory named after the same
     * millis. Only plain files one level deep are removed, so a subdirectory would keep the
     * directory from being deleted. All failures are swallowed.
     */
    public void deleteBackup(long metaDataDateId) {
        try {
            String metaPath = FilesUtils.getBackupMetaDataPath() + File.separator + metaDataDateId + ".ser";

            File metaFile = new File(metaPath);
            if (metaFile.exists()) {
                metaFile.delete();
            }

            String vcardsBackupPath = FilesUtils.getVcardsPath() + File.separator + metaDataDateId;
            File vcardsBackup = new File(vcardsBackupPath);
            if (vcardsBackup.exists()) {
                String[] children = vcardsBackup.list();
                for (String child : children) {
                    new File(vcardsBackup, child).delete();
                }
                vcardsBackup.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same one-level removal as deleteBackup, but under the initial backup path, and with no
     * metadata file to remove.
     */
    public void deleteBackupInternalStorage(long metaDataDateId) {
        try {
            String vcardsBackupPath = FilesUtils.getInitialBackupPath() + File.separator + metaDataDateId;
            File vcardsBackup = new File(vcardsBackupPath);
            if (vcardsBackup.exists()) {
                String[] children = vcardsBackup.list();
                for (String child : children) {
                    new File(vcardsBackup, child).delete();
                }
                vcardsBackup.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the server answers with "success": true. A missing token, a missing
     * "success" field, an I/O error or a JSON error all give false.
     */
    public boolean deleteBackupsFromCloud(ArrayList<Long> ids) {
        String token = UserManager.Companion.getInstance().getToken();
        if (token == null) {
            return false;
        }

        boolean success = false;
        try {

            JSONObject rootObject = new JSONObject();

            // The ids become a plain JSON number array, for example [12,15].
            JSONArray requestIds = new JSONArray(ids);
            rootObject.put("backup_ids", requestIds);

            Logger.d("json: " + rootObject.toString());

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .build();

            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    , rootObject.toString());

            String url = UrlUtils.getDeleteBackupsUrl();

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("ClientAppKey", "ANDROID_TESTS")
                    .addHeader("Authorization", "bearer " + token)
                    .post(body)
                    .build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

            String responseText = response.body().string();
            Logger.i("response: " + responseText);
            JSONObject jsonObject = new JSONObject(responseText);
            if (jsonObject.has("success")) {
                success = jsonObject.getBoolean("success");
            }
            Logger.e("success: " + success);

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Never returns null. A file that fails to parse is skipped, and the files after it are still
     * read. Photos are rounded so they can be shown directly.
     */
    public ArrayList<BackupContact> getBackupContactsFromMetaData(BackupMetaData backupMetaData) {
        ArrayList<BackupContact> BackupContacts = new ArrayList<>();

        if (backupMetaData == null || backupMetaData.getVcards() == null) {
            return BackupContacts;
        }

        for (VcardMetaData vcardMetaData : backupMetaData.getVcards()) {
            try {
                List<VCard> contacts = Ezvcard.parse(new File(vcardMetaData.getPath())).all();
                for (VCard vCard : contacts) {
                    BackupContact BackupContact = createBackupContact(vCard);
                    BackupContacts.add(BackupContact);

                    byte[] photo = getPhotosFromVcard(vCard);
                    Bitmap bitmap = null;
                    if (photo != null) {
                        bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                        if (bitmap != null) {
                            bitmap = UiUtils.roundBitmap(bitmap);
                        }
                    }
                    BackupContact.setAccount(vcardMetaData.getAccount());
                    BackupContact.setImage(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return BackupContacts;
    }

    public int getCurrentInitialBackupFailsCount() {
        return FilesUtils.getIntFromPreferences("current_initial_fails_count", 0);
    }

    public int getCurrentInitialBackupVersion() {
        return FilesUtils.getIntFromPreferences("current_initial_backup_version", 0);
    }

    /**
     * A single thread, so submitted tasks run one after another.
     */
    public ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * -1 means no backup date has been recorded.
     */
    public long getLastBackupDate() {
        return FilesUtils.getLongFromPreferences("last_backup_date", -1L);
    }

    /**
     * This value lives in Paper storage, not in preferences. resetCounters clears both stores.
     */
    public int getLastSilentBackupVersion() {
        return Paper.book().read("pref_last_silent_backup_version", -1);
    }

    public byte[] getPhotosFromVcard(VCard vCard) {
        byte[] photo = null;
        if (vCard.getPhotos() != null && vCard.getPhotos().size() > 0) {
            for (Photo aPhoto : vCard.getPhotos()) {
                if (aPhoto != null) {
                    photo = aPhoto.getData();
                    break;
                }
            }
        }
        return photo;
    }

    @Override
    public void killLogic() {
        instance = null;
    }

    /**
     * Lists local non-initial backups whose vCard directory still exists under the vCards path,
     * sorted with BackupDateComparator. Returns null, not an empty list, when no metadata file
     * loads.
     */
    public ArrayList<BackupMetaData> loadLocalBackupsUiList(Context context) {
        ArrayList<BackupMetaData> backups = new ArrayList<>();

        ArrayList<BackupMetaData> backupsFromFiles = loadBackupMetaDataList(context);
        if (backupsFromFiles == null) {
            return null;
        }

        for (BackupMetaData backupMetaData : backupsFromFiles) {
            if (backupMetaData.isInitial()) {
                continue;
            }
            String vcardBackupPath = FilesUtils.getVcardsPath() + File.separator + backupMetaData.getBackupDateMillis();
            File vcardBackupFile = new File(vcardBackupPath);
            if (!vcardBackupFile.exists()) {
                continue;
            }
            backups.add(backupMetaData);
        }

        Collections.sort(backups, new BackupDateComparator());

        return backups;
    }

    public void resetCounters() {
        FilesUtils.removePreferences("current_initial_backup_version");
        FilesUtils.removePreferences("current_initial_fails_count");
        Paper.book().delete("pref_last_silent_backup_version");
        FilesUtils.removePreferences("last_backup_date");
    }

    public void saveBackupMetaDataToSd(BackupMetaData backupMetaData) {
        FilesUtils.saveMetaData(backupMetaData);
    }

    /**
     * Does nothing without a signed-in user or contacts permission. The one-off run on enroll has
     * no network constraint, while the periodic run needs a connection. Both use REPLACE, so each
     * call restarts the periodic schedule.
     */
    public void scheduleSilentBackupJob(Context ctx, boolean backupOnEnroll) {
        if (UserManager.Companion.getInstance().getUser() == null) {
            return;
        }
        if (!PermissionUtils.hasContactsPermissions(ctx)) {
            return;
        }
        Logger.i("-- silent backup job scheduled");

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        if (backupOnEnroll) {
            OneTimeWorkRequest runOnce = new OneTimeWorkRequest.Builder(SilentBackupCoroutineWorker.class)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                            3000, TimeUnit.MILLISECONDS
                    ).build();
            WorkManager.getInstance(ctx).enqueueUniqueWork("tag_single_run", ExistingWorkPolicy.REPLACE,
                    runOnce);

        }

        RemoteConfigLogic remCfg = RemoteConfigLogic.getInstance();
        int daysInterval = (int) remCfg.getSilentBackupDaysInterval();

        // The interval comes from remote config. For example, 7 days gives 604800 seconds.
        // WorkManager raises periods below its 15-minute minimum to that minimum.
        int repeatIntervalSeconds = (int) TimeUnit.DAYS.toSeconds(daysInterval);
        int flexTimeIntervalSeconds = (int) TimeUnit.HOURS.toSeconds(2);

        PeriodicWorkRequest runDaily = new PeriodicWorkRequest.Builder(
                SilentBackupCoroutineWorker.class,
                repeatIntervalSeconds, TimeUnit.SECONDS
        ).setInitialDelay(repeatIntervalSeconds, TimeUnit.SECONDS)
                .addTag("tag_recurring_run")
                .setConstraints(myConstraints)
                .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        3000, TimeUnit.MILLISECONDS
                ).build();

        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork("tag_recurring_run",
                ExistingPeriodicWorkPolicy.REPLACE, runDaily);
    }

    public void setLastBackupDate(long date) {
        FilesUtils.saveToPreferences("last_backup_date", date);
    }

    public void setLastSilentBackupVersion(int lastSilentBackupVersion) {
        Paper.book().write("pref_last_silent_backup_version", lastSilentBackupVersion);
    }

    public void setStopBackup(boolean stopBackup) {
        this.stopBackup = stopBackup;
    }

    /**
     * Returns false when there are no contacts to back up. Otherwise returns the result of
     * uploadBackup.
     */
    public boolean startInitialBackup(Context context) {
        Logger.d("create silent backup");
        if (!UserManager.Companion.getInstance().isSocialUser()) {
            AnalyticsUtils.anonymousBackupStarted(context);
        }

        BackupMetaData backupMetaData = createInitialBackup(context);

        if (backupMetaData == null) {
            return false;
        }

        return uploadBackup(context, backupMetaData, null, true);
    }

    public void startSemiBackupContactsRunnable(int backupType, ArrayList<Long> ids) {
        BackThreadLogic.getInstance().execute(new BackupContactsRunnable(backupType, ids));
    }

    /**
     * Uploads the backup's vCard files plus a JSON metadata part as one gzipped multipart body.
     * Returns false when meta is null, there is no token, the response is not 2xx, or anything is
     * thrown. On success, a non-initial backup is re-saved with on-cloud state 3, and an initial
     * one bumps the initial backup version.
     */
    public boolean uploadBackup(Context context, BackupMetaData meta,
                                final OnNetworkProgressListener progressListener,
                                boolean isInitial) {
        if (meta == null) {
            return false;
        }

        UserManager userManager = UserManager.Companion.getInstance();
        boolean isSocialUser = userManager.isSocialUser();

        boolean isGoogleUser = !isSocialUser;

        String token = userManager.getToken();
        if (token == null) {
            return false;
        }

        try {
            // The same boundary string goes into the body and into the "boundary" header. The
            // declared content type is text/plain, so it carries no boundary, and the header is
            // the only place the boundary is sent.
            String boundary = FCMUtils.fakedTokenGenerator(10);
            List<MultipartBody.Part> parts = new ArrayList<>();
            MultipartBody.Part part;

            HashMap<String, String> vcardFileNames = new HashMap<>();
            for (VcardMetaData vcardMetaData : meta.getVcards()) {
                vcardFileNames.put(vcardMetaData.getFileName(), vcardMetaData.getPath());

                File vcfFile = new File(vcardMetaData.getPath());

                // The file is read only when the body is written, which happens inside
                // gzipMultipartBody. The file must still exist at that point.
                RequestBody vcardBody = RequestBody.create(MediaType.parse("text/vcard"), vcfFile);
                String partName = "form-data; name=\"" + "vcard_" + vcardMetaData.getFileName()
                        + "\"; filename=\"" + vcardMetaData.getFileName() + "\"";
                part = MultipartBody.Part.create(Headers.of("Content-Disposition", partName), vcardBody);

                parts.add(part);
            }
            Logger.d("vCards in back: " + meta.getVcards().size() + " vCards in parts: " + parts.size());

            meta.setApp_version(AppUtils.Companion.getVersionName(context));
            meta.setOs_version(DeviceUtils.getOsVersion());
            meta.setApp_id(PackageLogic.getApplicationId());

            String metaPartStr = metaDataToJson(meta);
            Logger.json(metaPartStr);
            RequestBody metaPartBody = RequestBody.create(MediaType.parse("application/json"), metaPartStr);
            part = MultipartBody.Part.create(Headers.of("Content-Disposition",
                    "form-data; name=\"metadata\"; filename=\"metadat.json\""), metaPartBody);
            parts.add(part);
            Logger.e("Parts size: " + parts.size());

            // The metadata part must be added before this call, because only parts present now end
            // up in the compressed body.
            byte[] zippedMpBytes = gzipMultipartBody(boundary, parts);
            Logger.d("zippedMpBytes size: " + zippedMpBytes.length);

            String url = UrlUtils.getUploadBackupsUrl();

            PRByteArrRequestBody okHttpBody = new PRByteArrRequestBody(zippedMpBytes,
                    "text/plain; charset=utf-8", progressListener);

            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .readTimeout(1, TimeUnit.MINUTES)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .header("boundary", boundary)
                    .header("Authorization", "bearer " + UserManager.Companion.getInstance().getToken())
                    .header("ClientAppKey", "ANDROID_TESTS")
                    .post(okHttpBody)
                    .build();

            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Logger.d("response: " + response);
            // The server reports its result in the HTTP reason phrase. An empty phrase or "ok"
            // counts as success. Any other phrase is parsed as JSON, and only result_code 0 counts
            // as success. A phrase that is not JSON throws, and the Throwable catch below returns
            // false.
            if (response.isSuccessful()) {
                JSONObject errorJsonObject = null;
                boolean backupDeviceSuccess = true;
                if (!StringsUtils.isNullOrEmpty(response.message()) && !"ok"
                        .equalsIgnoreCase(response.message())) {
                    errorJsonObject = new JSONObject(response.message());
                    int resultCode = errorJsonObject.getInt("result_code");

                    backupDeviceSuccess = (resultCode == 0);
                }
                if (backupDeviceSuccess) {
                    AnalyticsUtils.uploadBackupSuccess(context);
                    if (isInitial) {
                        if (!isSocialUser) {
                            AnalyticsUtils.anonymousBackupCompleted(context);
                        }
                        // Only a backup the server accepted advances the initial backup version. A
                        // rejected one increments the fails count instead.
                        incrementInitialBackupVersion();
                    } else {
                        meta.setOnCloudState(3);
                        getInstance().saveBackupMetaDataToSd(meta);
                    }
                } else {
                    Logger.e("BackupLogic Error Message " + response.body().toString());
                    String errorMessage = errorJsonObject.getString("error_message");
                    String exceptionMessage = errorJsonObject.getString("exception_massage");
                    String transactionId = response.headers().get("transaction-id");
                    int resultCode = errorJsonObject.getInt("result_code");

                    AnalyticsUtils.errorUploadBackupFail(context, resultCode,
                            errorMessage, exceptionMessage, isGoogleUser, isInitial,
                            transactionId);
                    if (isInitial) {
                        incrementInitialFailsCount();
                    }
                }
                //deleting backup vcards from internal storage
                getInstance().deleteBackupInternalStorage(meta.getBackupDateMillis());

                response.toString();
                if (response.body() != null) {
                    response.body().toString();
                }

                // Any 2xx response returns true, even when result_code marked the upload as
                // failed. The local files under the initial backup path are deleted in both of
                // those cases.
                return true;
            } else {
                AnalyticsUtils.errorUploadBackupFail(context, "stage 0", response.toString(), isGoogleUser,
                        isInitial, null);
                if (isInitial) {
                    getInstance().deleteBackupInternalStorage(meta.getBackupDateMillis());
                }
                return false;
            }
        } catch (Throwable e) {
            Log.e(BackupLogic.class.getSimpleName(), "uploadBackup", e);
            Logger.e(e, "uploadBackup");
            AnalyticsUtils.errorUploadBackupFail(context, "stage 0", e.getMessage(), isGoogleUser,
                    isInitial, null);
            if (isInitial) {
                getInstance().deleteBackupInternalStorage(meta.getBackupDateMillis());
            }
            return false;
        }
    }
}
