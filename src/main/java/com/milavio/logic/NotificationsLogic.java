/*
 * Builds and posts the app's system notifications: missed calls, blocked calls, a
 * duplicate-contacts reminder and a prompt for the draw-over-other-apps permission. Missed calls
 * enter through postMissedCallNotification. It sends one call to postMissedCallForNumber and
 * several to postMissedCallsGroup. Both resolve names from CallLogLogic contacts and, when the
 * user has a token and caller ID is enabled, from CallerIdLogic's cache, then post under id 525,
 * so each new missed-call notification replaces the last. Missed-call titles and action labels
 * come from a locale-keyed table that createLocalizations builds once, and
 * getMissedCallLocalization picks from it. On Android O and later every post method first creates
 * its channel, and the last missed-call date, id and post time are kept in preferences.
 */
package com.milavio.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.milavio.R;
import com.milavio.data.MissedCallLocalization;
import com.milavio.domain.features.call_log.models.CallLogContact;
import com.milavio.domain.features.call_log.models.CallLogData;
import com.milavio.domain.features.caller_id.models.Caller;
import com.milavio.receivers.MissedCallsNotificationClickReceiver;
import com.milavio.ui.activities.BackupAppActivity;
import com.milavio.ui.activities.MergeAppActivity;
import com.milavio.ui.activities.MergeActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lazily created singleton. The missed-call caches and the localization map live on the instance,
 * so after killLogic the next instance reloads them from preferences or rebuilds them on demand.
 */
public class NotificationsLogic extends BaseLogic {

	/**
	 * Maps lowercased keys, both "xx_yy" codes and bare languages, to MissedCallLocalization. It
	 * stays null until getMissedCallLocalization first needs it, then is reused for the life of
	 * the instance.
	 */
	private volatile HashMap   localizationsByKey       = null;
	/**
	 * Cleared by killLogic; getInstance creates a new object when it finds null.
	 */
	private static NotificationsLogic instance                  = null;
	/**
	 * Channel ids are fixed strings. The system keys channels by id, so a changed id creates a new
	 * channel and leaves the old one in place with its user settings.
	 */
	private final  String      channelIdMissedCall      = "channel_id_missed_call";
	private final  String      channelIdBlockNumber     = "channel_id_block_number";
	private final  String      channelIdMergeDuplication = "channel_id_merge_duplication";
	private final  String      channelIdCallerId        = "channel_id_caller_id";

	/**
	 * Null means not read yet. The getters fill these from preferences once, and the setters keep
	 * them in step with what they store.
	 */
	private Long            lastMissedCallDateCache  = null;
	private Long            lastMissedCallIdCache    = null;

	private NotificationsLogic() {

	}

	/**
	 * Registers the missed-call channel. It is called before each missed-call post on Android O
	 * and later, where creating a channel whose id already exists keeps the user's changes to it.
	 */
	private void createMissedCallChannel(Context context) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) return;

		NotificationChannel channel = new NotificationChannel(channelIdMissedCall, "Missed call", NotificationManager.IMPORTANCE_DEFAULT);

		// A null sound silences the channel. On O and later channel settings take precedence over
		// builder defaults, so the DEFAULT_ALL flag set on the builders does not bring back a
		// sound.
		channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Same pattern as the missed-call channel, used only by postBlockNotification.
     */
    private void createBlockNumberChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        NotificationChannel channel = new NotificationChannel(channelIdBlockNumber, "Block number", NotificationManager.IMPORTANCE_DEFAULT);

        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Same pattern, used only by postMergeDuplicatesNotification.
     */
    private void createMergeDuplicationChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        NotificationChannel channel = new NotificationChannel(channelIdMergeDuplication, "Merge duplicates", NotificationManager.IMPORTANCE_DEFAULT);

        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Same pattern, used only by postDrawOverPermissionNotification.
     */
    private void createCallerIdChannel(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        NotificationChannel channel = new NotificationChannel(channelIdCallerId, "Caller ID", NotificationManager.IMPORTANCE_DEFAULT);

        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts one summary for several missed calls. Each distinct number is looked up once in
     * CallLogLogic. If any number lacks a contact and caller ID lookup is available, the list may
     * show cached caller names; otherwise it shows only contact names or numbers.
     */
    private void postMissedCallsGroup(Context context, ArrayList callLogList) {

        boolean hasFullLocalization = true;
        // Keyed by phone number. Null contacts are stored too, so containsKey still skips repeat
        // lookups for unknown numbers. Example: calls from A, B and A give two lookups and two
        // entries.
        HashMap hashMap = new HashMap();

        for (int i = 0 ; i < callLogList.size() ; i++) {

            CallLogData callData = (CallLogData) callLogList.get(i);
            String phoneNumber = callData.getPhoneNumber();

            if (hashMap.containsKey(phoneNumber))
                continue;

            CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);
            hashMap.put(phoneNumber, contact);

            // One number without a contact is enough to allow the caller-name text below.
            if (contact == null)
                hasFullLocalization = false;
        }

        StringBuilder stringBuilder;
        // All three conditions must hold. When every number matched a contact, the caller cache is
        // never consulted.
        boolean needToLookupCallerIds = (!hasFullLocalization && UserManager.Companion.getInstance().hasToken() && CallerIdLogic.getInstance().isCallerIdEnabled());

        if (needToLookupCallerIds) {

            ArrayList<String> listPhoneNumbers = new ArrayList();
            for (int i = 0 ; i < callLogList.size() ; i++) {

                CallLogData callData = (CallLogData) callLogList.get(i);
                listPhoneNumbers.add(callData.getPhoneNumber());
            }

            stringBuilder = this.buildCallLogTextWithCallerNames(context, callLogList, hashMap);
            // The count is the number of calls, not of distinct numbers: three calls from two
            // numbers show a count of 3.
            postMissedCallsSummary(context, callLogList.size(), stringBuilder.toString(), false);
        }

        else {

            stringBuilder = this.buildCallLogText(context, callLogList, hashMap);
            postMissedCallsSummary(context, callLogList.size(), stringBuilder.toString(), false);
        }
    }

	/**
	 * Builds a broadcast to MissedCallsNotificationClickReceiver carrying a post time. The request
	 * code is always 0 and extras are not part of PendingIntent identity, so calls with the same
	 * action share one PendingIntent, and FLAG_UPDATE_CURRENT overwrites its extras with the
	 * latest ones. Different actions yield separate PendingIntents.
	 */
	private PendingIntent createReceiverPendingIntent(Context context, String action, long timeStamp) {

		Intent intent = new Intent(context, MissedCallsNotificationClickReceiver.class);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, timeStamp);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Stamped with the current time, so the receiver gets the moment this action was built.
	 */
	private NotificationCompat.Action createCallBackAction(Context context, MissedCallLocalization localization) {

		return new NotificationCompat.Action(R.drawable.ic_call_grey600_24dp, localization.callBack, createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_CALL_BACK, System.currentTimeMillis()));
	}

	private NotificationCompat.Action createMessageAction(Context context, MissedCallLocalization localization) {

		return new NotificationCompat.Action(R.drawable.ic_message_grey600_24dp, localization.message, createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_MESSAGE, System.currentTimeMillis()));
	}

	/**
	 * Carries the caller name and number as extras. Only the component and ACTION_SAVE identify
	 * the PendingIntent, so its extras reflect the most recent call to this method.
	 */
	private NotificationCompat.Action createSaveAction(Context context, String callerName, String missedCallNumber, MissedCallLocalization localization) {

		Intent intent = new Intent(context, MissedCallsNotificationClickReceiver.class);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, System.currentTimeMillis());
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_CALLER_ID, callerName);
		intent.putExtra(MissedCallsNotificationClickReceiver.ARG_NUMBER, missedCallNumber);
		intent.setAction(MissedCallsNotificationClickReceiver.ACTION_SAVE);

		PendingIntent saveIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Action(R.drawable.ic_add_white_24dp, localization.save, saveIntent);
	}

	/**
	 * Registers each entry under its full code and its bare language. Full codes must equal the
	 * locale's language and country joined by "_" and lowercased, for example "de_DE" becomes
	 * "de_de". A script or variant is ignored, so "zh_CN_#Hans" matches "zh_cn".
	 * For a shared language, the entry put last wins the bare key.
	 */
	private HashMap createLocalizations() {

		HashMap localizationsByKey = new HashMap();

		MissedCallLocalization af_za = new MissedCallLocalization("af_za",
				"af",
				"gemiste oproep",
				"gemiste oproepe",
				"%s gemiste oproepe",
				"Bel terug",
				"Boodskap",
				"red");

		localizationsByKey.put(af_za.code, af_za);
		localizationsByKey.put(af_za.language, af_za);

		MissedCallLocalization in_id = new MissedCallLocalization("in_id",
				"in",
				"panggilan tak terjawab",
				"panggilan tak terjawab",
				"%s panggilan tak terjawab",
				"Telepon",
				"Pesan",
				"Menyimpan");

		localizationsByKey.put(in_id.code, in_id);
		localizationsByKey.put(in_id.language, in_id);

		MissedCallLocalization ms_my = new MissedCallLocalization("ms_my",
				"ms",
				"panggilan tidak dijawab",
				"panggilan tidak dijawab",
				"%s panggilan tidak dijawab",
				"Panggil balik",
				"Mesej",
				"Simpan");

		localizationsByKey.put(ms_my.code, ms_my);
		localizationsByKey.put(ms_my.language, ms_my);

		MissedCallLocalization ca_es = new MissedCallLocalization("ca_es",
				"ca",
				"trucada perduda",
				"trucades perdudes",
				"%s trucades perdudes",
				"Torna la trucada",
				"Missatge",
				"Desar");

		localizationsByKey.put(ca_es.code, ca_es);
		localizationsByKey.put(ca_es.language, ca_es);

		// Count patterns may place %s anywhere. Here a count of 2 formats as "zmeškané hovory:
		// 2.".
		MissedCallLocalization cs_cz = new MissedCallLocalization("cs_cz",
				"cs",
				"zmeškaný hovor",
				"zmeškané hovory",
				"zmeškané hovory: %s.",
				"Zavolat zpět",
				"Zpráva",
				"Uložit");

		localizationsByKey.put(cs_cz.code, cs_cz);
		localizationsByKey.put(cs_cz.language, cs_cz);

		MissedCallLocalization da_dk = new MissedCallLocalization("da_dk",
				"da",
				"ubesvarede opkald",
				"ubesvarede opkald",
				"%s ubesvarede opkald",
				"Ring tilbage",
				"Besked",
				"Spare");

		localizationsByKey.put(da_dk.code, da_dk);
		localizationsByKey.put(da_dk.language, da_dk);

		MissedCallLocalization de_de = new MissedCallLocalization("de_de",
				"de",
				"entgangener anruf",
				"entgangene anrufe",
				"%s entgangene anrufe",
				"Zurückrufen",
				"Nachricht",
				"sparen");

		localizationsByKey.put(de_de.code, de_de);
		localizationsByKey.put(de_de.language, de_de);

		MissedCallLocalization et_ee = new MissedCallLocalization("et_ee",
				"et",
				"vastamata kõne",
				"vastamata kõned",
				"%s vastamata kõnet",
				"Helista tagasi",
				"Sõnum",
				"Salvesta");

		localizationsByKey.put(et_ee.code, et_ee);
		localizationsByKey.put(et_ee.language, et_ee);

		// The bare "en" key set here is the one getMissedCallLocalization falls back to for any
		// language without an entry of its own.
		MissedCallLocalization en_us = new MissedCallLocalization("en_us",
				"en",
				"missed call",
				"missed calls",
				"%s missed calls",
				"Call back",
				"Message",
				"Save");

		localizationsByKey.put(en_us.code, en_us);
		localizationsByKey.put(en_us.language, en_us);

		MissedCallLocalization es_es = new MissedCallLocalization("es_es",
				"es",
				"llamada perdida",
				"llamadas perdidas",
				"%s llamadas perdidas",
				"Llamar",
				"Mensaje",
				"Salvar");

		localizationsByKey.put(es_es.code, es_es);
		localizationsByKey.put(es_es.language, es_es);

		MissedCallLocalization fil_ph = new MissedCallLocalization("fil_ph",
				"fil",
				"hindi nasagot na tawag",
				"mga hindi nasagot na tawag",
				"%s (na) hindi nasagot na tawag",
				"Tawagan",
				"Padalhan ng mensahe",
				"I-save ang");

		localizationsByKey.put(fil_ph.code, fil_ph);
		localizationsByKey.put(fil_ph.language, fil_ph);

		MissedCallLocalization fr_fr = new MissedCallLocalization("fr_fr",
				"fr",
				"appel manqué",
				"appels manqués",
				"%s appels manqués",
				"Rappeler",
				"Message",
				"sauvegarder");

		localizationsByKey.put(fr_fr.code, fr_fr);
		localizationsByKey.put(fr_fr.language, fr_fr);

		MissedCallLocalization hr_hr = new MissedCallLocalization("hr_hr",
				"hr",
				"propušteni poziv",
				"propušteni pozivi",
				"broj propuštenih poziva: %s",
				"Povratni poziv",
				"Poruka",
				"Uštedjeti");

		localizationsByKey.put(hr_hr.code, hr_hr);
		localizationsByKey.put(hr_hr.language, hr_hr);

		MissedCallLocalization zu_za = new MissedCallLocalization("zu_za",
				"zu",
				"ikholi ekulahlekele",
				"amakholi akuphuthele",
				"%s amakholi akulahlekele",
				"Phinda ushaye",
				"Umlayezo",
				"Londoloza");

		localizationsByKey.put(zu_za.code, zu_za);
		localizationsByKey.put(zu_za.language, zu_za);

		MissedCallLocalization it_it = new MissedCallLocalization("it_it",
				"it",
				"chiamata senza risposta",
				"chiamate senza risposta",
				"%s chiamate senza risposta",
				"Richiama",
				"Messaggio",
				"Salvare");

		localizationsByKey.put(it_it.code, it_it);
		localizationsByKey.put(it_it.language, it_it);

		MissedCallLocalization sw_tz = new MissedCallLocalization("sw_tz",
				"sw",
				"simu isiyojibiwa",
				"simu zisizojibiwa",
				"%s simu ambazo hazijajibiwa",
				"Mpigie",
				"Ujumbe",
				"kuokoa");

		localizationsByKey.put(sw_tz.code, sw_tz);
		localizationsByKey.put(sw_tz.language, sw_tz);

		MissedCallLocalization lv_lv = new MissedCallLocalization("lv_lv",
				"lv",
				"neatbildēts zvans",
				"neatbildētie zvani",
				"%s\u00a0neatbildēts(-i) zvans(-i)",
				"Atzvanīt",
				"Ziņojums",
				"Saglabāt");

		localizationsByKey.put(lv_lv.code, lv_lv);
		localizationsByKey.put(lv_lv.language, lv_lv);

		MissedCallLocalization lt_lt = new MissedCallLocalization("lt_lt",
				"lt",
				"praleistas skambutis",
				"praleisti skambučiai",
				"%s praleisti (-ų) skambučiai (-ų)",
				"Perskambinti",
				"Pranešimas",
				"Sutaupyti");

		localizationsByKey.put(lt_lt.code, lt_lt);
		localizationsByKey.put(lt_lt.language, lt_lt);

		MissedCallLocalization hu_hu = new MissedCallLocalization("hu_hu",
				"hu",
				"nem fogadott hívás",
				"nem fogadott hívások",
				"%s nem fogadott hívás",
				"Visszahívás",
				"Üzenet",
				"Mentés");

		localizationsByKey.put(hu_hu.code, hu_hu);
		localizationsByKey.put(hu_hu.language, hu_hu);

		MissedCallLocalization nl_nl = new MissedCallLocalization("nl_nl",
				"nl",
				"gemiste oproep",
				"gemiste oproepen",
				"%s gemiste oproepen",
				"Terugbellen",
				"Bericht",
				"besparen");

		localizationsByKey.put(nl_nl.code, nl_nl);
		localizationsByKey.put(nl_nl.language, nl_nl);

		MissedCallLocalization nb_no = new MissedCallLocalization("nb_no",
				"nb",
				"tapt anrop",
				"tapte anrop",
				"%s tapte anrop",
				"Ring tilbake",
				"Melding",
				"Lagre");

		localizationsByKey.put(nb_no.code, nb_no);
		localizationsByKey.put(nb_no.language, nb_no);

		MissedCallLocalization pl_pl = new MissedCallLocalization("pl_pl",
				"pl",
				"nieodebrane połączenie",
				"połączenia nieodebrane",
				"%s nieodebranych połączeń",
				"Oddzwoń",
				"Wiadomość",
				"zapisać");

		localizationsByKey.put(pl_pl.code, pl_pl);
		localizationsByKey.put(pl_pl.language, pl_pl);

		// pt_br owns the bare "pt" key. A pt_AO locale misses "pt_ao" and resolves to this entry.
		MissedCallLocalization pt_br = new MissedCallLocalization("pt_br",
				"pt",
				"chamada perdida",
				"chamadas perdidas",
				"%s chamadas perdidas",
				"Retornar chamada",
				"Mensagem",
				"Salvar");

		localizationsByKey.put(pt_br.code, pt_br);
		localizationsByKey.put(pt_br.language, pt_br);

		MissedCallLocalization pt_pt = new MissedCallLocalization("pt_pt",
				"pt",
				"chamada não atendida",
				"chamadas não atendidas",
				"%s chamadas não atendidas",
				"Ligar de volta",
				"Mensagem",
				"Salvar");

		// Only the full code, so the bare "pt" language key stays mapped to pt_br
		localizationsByKey.put(pt_pt.code, pt_pt);

		MissedCallLocalization ro_ro = new MissedCallLocalization("ro_ro",
				"ro",
				"apel nepreluat",
				"apeluri nepreluate",
				"%s (de) apeluri nepreluate",
				"Suna\u021bi",
				"Mesaj",
				"Salva\u021bi");

		localizationsByKey.put(ro_ro.code, ro_ro);
		localizationsByKey.put(ro_ro.language, ro_ro);

		MissedCallLocalization sk_sk = new MissedCallLocalization("sk_sk",
				"sk",
				"zmeškaný hovor",
				"zmeškané hovory",
				"zmeškané hovory: %s.",
				"Zavolať",
				"Napísať",
				"uložiť");

		localizationsByKey.put(sk_sk.code, sk_sk);
		localizationsByKey.put(sk_sk.language, sk_sk);

		MissedCallLocalization sl_si = new MissedCallLocalization("sl_si",
				"sl",
				"neodgovorjeni klic",
				"neodgovorjeni klici",
				"%s neodgovorjenih klicev",
				"Povratni klic",
				"Sporočilo",
				"Shrani");

		localizationsByKey.put(sl_si.code, sl_si);
		localizationsByKey.put(sl_si.language, sl_si);

		MissedCallLocalization fi_fi = new MissedCallLocalization("fi_fi",
				"fi",
				"vastaamatta jäänyt puhelu",
				"vastaamattomat puhelut",
				"%s vastaamatonta puhelua",
				"Soita",
				"Viesti",
				"Tallentaa");

		localizationsByKey.put(fi_fi.code, fi_fi);
		localizationsByKey.put(fi_fi.language, fi_fi);

		MissedCallLocalization sv_se = new MissedCallLocalization("sv_se",
				"sv",
				"missat samtal",
				"missade samtal",
				"%s missade samtal",
				"Ring upp",
				"Meddelande",
				"Spara");

		localizationsByKey.put(sv_se.code, sv_se);
		localizationsByKey.put(sv_se.language, sv_se);

		MissedCallLocalization vi_vn = new MissedCallLocalization("vi_vn",
				"vi",
				"cuộc gọi nhỡ",
				"cuộc gọi nhỡ",
				"%s cuộc gọi nhỡ",
				"Gọi lại",
				"Tin nhắn",
				"Tiết kiệm");

		localizationsByKey.put(vi_vn.code, vi_vn);
		localizationsByKey.put(vi_vn.language, vi_vn);

		MissedCallLocalization tr_tr = new MissedCallLocalization("tr_tr",
				"tr",
				"cevapsız çağrı",
				"cevapsız çağrılar",
				"%s cevapsız çağrı",
				"Geri ara",
				"Mesaj gönder",
				"Kayıt etmek");

		localizationsByKey.put(tr_tr.code, tr_tr);
		localizationsByKey.put(tr_tr.language, tr_tr);

		MissedCallLocalization el_gr = new MissedCallLocalization("el_gr",
				"el",
				"αναπάντητη κλήση",
				"αναπάντητες κλήσεις",
				"%s αναπάντητες κλήσεις",
				"Επανάκληση",
				"Μήνυμα",
				"Αποθηκεύσετε");

		localizationsByKey.put(el_gr.code, el_gr);
		localizationsByKey.put(el_gr.language, el_gr);

		MissedCallLocalization bg_bg = new MissedCallLocalization("bg_bg",
				"bg",
				"пропуснато обаждане",
				"пропуснати обаждания",
				"%s пропуснати обаждания",
				"Обратно обаждане",
				"Съобщение",
				"спасяване");

		localizationsByKey.put(bg_bg.code, bg_bg);
		localizationsByKey.put(bg_bg.language, bg_bg);

		MissedCallLocalization mn_mn = new MissedCallLocalization("mn_mn",
				"mn",
				"аваагүй дуудлага",
				"аваагүй дуудлагууд",
				"%s аваагүй дуудлага",
				"Буцаж залгах",
				"Зурвас",
				"аврахын");

		localizationsByKey.put(mn_mn.code, mn_mn);
		localizationsByKey.put(mn_mn.language, mn_mn);

		MissedCallLocalization ru_ru = new MissedCallLocalization("ru_ru",
				"ru",
				"пропущенный вызов",
				"пропущенные вызовы",
				"пропущенных вызовов: %s",
				"Позвонить",
				"Написать",
				"спасти");

		localizationsByKey.put(ru_ru.code, ru_ru);
		localizationsByKey.put(ru_ru.language, ru_ru);

		MissedCallLocalization sr_rs = new MissedCallLocalization("sr_rs",
				"sr",
				"пропуштен позив",
				"пропуштени позиви",
				"број пропуштених позива: %s",
				"Узврати позив",
				"Порука",
				"сачувати");

		localizationsByKey.put(sr_rs.code, sr_rs);
		localizationsByKey.put(sr_rs.language, sr_rs);

		MissedCallLocalization uk_ua = new MissedCallLocalization("uk_ua",
				"uk",
				"пропущений виклик",
				"пропущ. дзвінки",
				"пропущ. дзвінк: %s",
				"Передзвонити",
				"Повідомлення",
				"економити");

		localizationsByKey.put(uk_ua.code, uk_ua);
		localizationsByKey.put(uk_ua.language, uk_ua);

		MissedCallLocalization ka_ge = new MissedCallLocalization("ka_ge",
				"ka",
				"გამოტოვებული ზარი",
				"გამოტოვებული ზარები",
				"%s გამოტოვებული ზარები",
				"გადარეკვა",
				"შეტყობინების გაგზავნა",
				"გადარჩენა");

		localizationsByKey.put(ka_ge.code, ka_ge);
		localizationsByKey.put(ka_ge.language, ka_ge);

		MissedCallLocalization hy_am = new MissedCallLocalization("hy_am",
				"hy",
				"բաց թողնված զանգ",
				"բաց թողնված զանգեր",
				"%s բաց թողնված զանգ",
				"Հետ զանգել",
				"Ուղարկել հաղորդագրություն",
				"փրկել");

		localizationsByKey.put(hy_am.code, hy_am);
		localizationsByKey.put(hy_am.language, hy_am);

		// iw and he are both registered with the same texts, so Hebrew resolves whichever of the
		// two language codes the locale reports.
		MissedCallLocalization iw_il = new MissedCallLocalization("iw_il",
				"iw",
				"שיחה שלא נענתה",
				"שיחות שלא נענו",
				"%s שיחות שלא נענו",
				"התקשר חזרה",
				"שלח הודעה",
				"שמור");

		localizationsByKey.put(iw_il.code, iw_il);
		localizationsByKey.put(iw_il.language, iw_il);

		MissedCallLocalization he_il = new MissedCallLocalization("he_il",
				"he",
				"שיחה שלא נענתה",
				"שיחות שלא נענו",
				"%s שיחות שלא נענו",
				"התקשר חזרה",
				"שלח הודעה",
				"שמור");

		localizationsByKey.put(he_il.code, he_il);
		localizationsByKey.put(he_il.language, he_il);

		MissedCallLocalization ar_eg = new MissedCallLocalization("ar_eg",
				"ar",
				"مكالمة فائتة",
				"المكالمات الفائتة",
				"%s من المكالمات الفائتة",
				"معاودة الاتصال",
				"رسالة",
				"حفظ");

		localizationsByKey.put(ar_eg.code, ar_eg);
		localizationsByKey.put(ar_eg.language, ar_eg);

		MissedCallLocalization fa_ir = new MissedCallLocalization("fa_ir",
				"fa",
				"\u062a\u0645\u0627\u0633 \u0628\u06cc \u067e\u0627\u0633\u062e",
				"\u062a\u0645\u0627\u0633\u200c\u0647\u0627\u06cc \u0628\u06cc \u067e\u0627\u0633\u062e",
				"%s \u062a\u0645\u0627\u0633 \u0628\u06cc \u067e\u0627\u0633\u062e",
				"\u067e\u0627\u0633\u062e \u062a\u0645\u0627\u0633",
				"\u067e\u06cc\u0627\u0645",
				"\u0635\u0631\u0641\u0647 \u062c\u0648\u06cc\u06cc");

		localizationsByKey.put(fa_ir.code, fa_ir);
		localizationsByKey.put(fa_ir.language, fa_ir);

		MissedCallLocalization am_et = new MissedCallLocalization("am_et",
				"am",
				"\u12eb\u1218\u1208\u1320\u1325\u122a",
				"\u12eb\u1218\u1208\u1321 \u1325\u122a\u12ce\u127d",
				"%s \u12eb\u1218\u1208\u1321 \u1325\u122a\u12ce\u127d",
				"\u1218\u120d\u1230\u1205 \u12f0\u12cd\u120d",
				"መልዕክት",
				"ማስቀመጥ");

		localizationsByKey.put(am_et.code, am_et);
		localizationsByKey.put(am_et.language, am_et);

		MissedCallLocalization hi_in = new MissedCallLocalization("hi_in",
				"hi",
				"छूटी कॉल",
				"छूटी कॉल",
				"%s छूटी कॉल",
				"वापस कॉल करें",
				"संदेश",
				"बचाना");

		localizationsByKey.put(hi_in.code, hi_in);
		localizationsByKey.put(hi_in.language, hi_in);

		MissedCallLocalization th_th = new MissedCallLocalization("th_th",
				"th",
				"สายที่ไม่ได้รับ",
				"สายที่ไม่ได้รับ",
				"%s สายที่ไม่ได้รับ",
				"โทรกลับ",
				"ข้อความ",
				"ประหยัด");

		localizationsByKey.put(th_th.code, th_th);
		localizationsByKey.put(th_th.language, th_th);

		MissedCallLocalization lo_la = new MissedCallLocalization("lo_la",
				"lo",
				"\u0eaa\u0eb2\u0e8d\u0e97\u0eb5\u0ec8\u0e9a\u0ecd\u0ec8\u0ec4\u0e94\u0ec9\u0eae\u0eb1\u0e9a",
				"\u0eaa\u0eb2\u0e8d\u0e97\u0eb5\u0ec8\u0e9a\u0ecd\u0ec8\u0ec4\u0e94\u0ec9\u0eae\u0eb1\u0e9a",
				"%s \u0eaa\u0eb2\u0e8d\u0e9a\u0ecd\u0ec8\u0ec4\u0e94\u0ec9\u0eae\u0eb1\u0e9a",
				"\u0ec2\u0e97\u0e81\u0eb1\u0e9a",
				"\u0e82\u0ecd\u0ec9\u0e84\u0ea7\u0eb2\u0ea1",
				"\u0e8a\u0ec8\u0ea7\u0e8d\u0e9b\u0eb0\u0ea2\u0eb1\u0e94");

		localizationsByKey.put(lo_la.code, lo_la);
		localizationsByKey.put(lo_la.language, lo_la);

		MissedCallLocalization km_kh = new MissedCallLocalization("km_kh",
				"km",
				"\u1781\u1780\u1781\u17b6\u1793\u200b\u1791\u1791\u17bd\u179b",
				"\u1781\u1780\u1781\u17b6\u1793\u200b\u1791\u1791\u17bd\u179b",
				"%s \u1781\u1780\u1781\u17b6\u1793\u200b\u1780\u17b6\u179a\u200b\u200b\u1791\u1791\u17bd\u179b",
				"\u17a0\u17c5\u200b\u1791\u17c5\u200b\u179c\u17b7\u1789",
				"\u179f\u17b6\u179a",
				"\u179a\u1780\u17d2\u179f\u17b6\u1791\u17bb\u1780\u1780\u17b6\u179a");

		localizationsByKey.put(km_kh.code, km_kh);
		localizationsByKey.put(km_kh.language, km_kh);

		MissedCallLocalization ko_kr = new MissedCallLocalization("ko_kr",
				"ko",
				"부재중 전화",
				"부재중 통화",
				"부재중 통화 %s통",
				"통화하기",
				"문자 메시지",
				"구하다");

		localizationsByKey.put(ko_kr.code, ko_kr);
		localizationsByKey.put(ko_kr.language, ko_kr);

		// zh_tw below reuses language "zh" and replaces this entry under the bare key. A zh_CN
		// locale still reaches this entry by its full code, while zh_HK misses "zh_hk" and gets
		// zh_tw.
		MissedCallLocalization zh_cn = new MissedCallLocalization("zh_cn",
				"zh",
				"未接电话",
				"未接电话",
				"%s 个未接电话",
				"回拨",
				"短信",
				"保存");

		localizationsByKey.put(zh_cn.code, zh_cn);
		localizationsByKey.put(zh_cn.language, zh_cn);

		MissedCallLocalization zh_tw = new MissedCallLocalization("zh_tw",
				"zh",
				"未接來電",
				"未接來電",
				"%s 通未接來電",
				"回撥",
				"簡訊",
				"保存");

		localizationsByKey.put(zh_tw.code, zh_tw);
		localizationsByKey.put(zh_tw.language, zh_tw);

		MissedCallLocalization ja_jp = new MissedCallLocalization("ja_jp",
				"ja",
				"不在着信",
				"不在着信",
				"不在着信%s件",
				"コールバック",
				"メッセージ",
				"セーブ");

		localizationsByKey.put(ja_jp.code, ja_jp);
		localizationsByKey.put(ja_jp.language, ja_jp);

		return localizationsByKey;
	}

	/**
	 * Posts the single-call notification. It first tries the contact name, shown with the
	 * contact's photo. Next comes a cached caller-ID name when the user has a token and caller ID
	 * is enabled, shown as "name (number)" with a Save action. Otherwise it shows the bare number
	 * without a photo.
	 */
	private void postMissedCallForNumber(Context context, String phoneNumber) {

		CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);

		String callerName = null;
		if (contact != null && contact.getName() != null)
			callerName = contact.getName();

		if (callerName != null) {
			// contact is non-null here because callerName can only have come from it at this
			// point.
			postMissedCallWithPhoto(context, contact.getId(), callerName, false);
			return;
		}

		if (UserManager.Companion.getInstance().hasToken() && CallerIdLogic.getInstance().isCallerIdEnabled()) {

			// Uses the cache accessor with the current time. When it yields no caller or no name,
			// the number-only notification is posted.
			Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
			if (caller != null)
				callerName = caller.getName();

			if (callerName != null)
				postMissedCallWithCallerName(context, callerName, phoneNumber);
			else
				postMissedCallWithPhoto(context, -1, phoneNumber, false);
		}

		else {

			postMissedCallWithPhoto(context, -1, phoneNumber, false);
		}
	}

    /**
     * Builds one line per call, "<date> - <who>", joined by newlines. <who> is the contact's
     * non-empty name. For a number with no contact it is a cached caller name as "name (number)",
     * and otherwise the number. A contact with an empty name shows the number and skips the caller
     * cache.
     */
    private StringBuilder buildCallLogTextWithCallerNames(Context context, ArrayList callLogList, HashMap contactsHashMap) {

	    Locale localization = SettingsLogic.getInstance().getLocalization();
        StringBuilder result = new StringBuilder();

        for (int i = 0 ; i < callLogList.size() ; i++) {

            // A newline goes before every line but the first, so the text has no trailing break.
            if (!result.toString().isEmpty())
                result.append("\n");

            CallLogData callData = (CallLogData) callLogList.get(i);
            String callerName = callData.getPhoneNumber();

            CallLogContact contact = (CallLogContact) contactsHashMap.get(callData.getPhoneNumber());

            if (contact != null) {

                String name = contact.getName();
                if (name != null && !name.isEmpty())
                    callerName = name;
            }

            else {

                // The cache is queried once per call, so a number that appears twice is looked up
                // twice here, unlike in the contact map.
                Caller caller = CallerIdLogic.getInstance().getCallerFromCache(callData.getPhoneNumber(), System.currentTimeMillis());
                if (caller != null) {

                    String name = caller.getName();
                    if (name != null && !name.isEmpty())
                        callerName = String.format("%s (%s)", name, callData.getPhoneNumber());
                }
            }

            // Dates are formatted with SettingsLogic's locale, which may differ from the device
            // locale that picks the titles.
            result.append(String.format("%s - %s", StringsUtils.getCallLogDateString(context, callData.getCallDate(), localization), callerName));
        }

        return result;
    }

    /**
     * Same layout as buildCallLogTextWithCallerNames, but names come only from the contact map.
     * Numbers without a named contact show as the number itself.
     */
    private StringBuilder buildCallLogText(Context context, ArrayList callLogList, HashMap contactsHashMap) {

        Locale localization = SettingsLogic.getInstance().getLocalization();
	    StringBuilder result = new StringBuilder();

	    for (int i = 0 ; i < callLogList.size() ; i++) {

            CallLogData callData = (CallLogData) callLogList.get(i);

            if (!result.toString().isEmpty())
                result.append("\n");

            String callerName = callData.getPhoneNumber();
            CallLogContact contact = (CallLogContact) contactsHashMap.get(callData.getPhoneNumber());

            if (contact != null) {

                String name = contact.getName();
                if (name != null && !name.isEmpty())
                    callerName = name;
            }

            result.append(String.format("%s - %s", StringsUtils.getCallLogDateString(context, callData.getCallDate(), localization), callerName));
        }

        return result;
    }

	/**
	 * Posts the single-call notification for a number known only through caller ID. The title is
	 * the localized singular text, the body is the name with the number, and it has Call back,
	 * Message and Save actions.
	 */
	private void postMissedCallWithCallerName(Context context, String callerName, String number) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			this.createMissedCallChannel(context);

		MissedCallLocalization localization = NotificationsLogic.getInstance().getMissedCallLocalization();
		String title = StringsUtils.capitalizeString(localization.missedCall);
		// Example: name "Alex" and number "5551234" give "Alex (5551234)".
		String text = String.format("%s (%s)", callerName, number);

		// The tap broadcast carries post time 0, while each action carries the time it was built.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdMissedCall)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		builder.addAction(createCallBackAction(context, localization));
		builder.addAction(createMessageAction(context, localization));
		builder.addAction(createSaveAction(context, callerName, number, localization));

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {

			// Id 525 is shared by all missed-call posts, so this replaces any earlier missed-call
			// notification.
			notificationManager.notify(525, builder.build());
			// The post time is recorded only when a manager was found and notify was called.
			this.saveMissedCallPostTime();
		}
	}

	/**
	 * Posts the single-call notification with an optional round contact photo as the large icon;
	 * text is either the contact name or the bare number.
	 */
	private void postMissedCallWithPhoto(Context context, long contactId, String text, boolean includeRevealAction) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			this.createMissedCallChannel(context);

		MissedCallLocalization localization = NotificationsLogic.getInstance().getMissedCallLocalization();
		String title = StringsUtils.capitalizeString(localization.missedCall);
		Bitmap photo = null;

		// Ids of 0 or below, such as the -1 passed for unknown numbers, skip the photo lookup.
		if (contactId > 0) {
			Uri uriPhoto = UiUtils.getContactPhotoUri(context, contactId, false);
			if (uriPhoto != null) {
				try {
					photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uriPhoto);
					photo = UiUtils.roundBitmap(photo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdMissedCall)
				.setContentTitle(title)
				.setContentText(text)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setLargeIcon(photo)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		builder.addAction(createCallBackAction(context, localization));
		builder.addAction(createMessageAction(context, localization));

		// When requested, adds a caller-ID button that broadcasts ACTION_REVEAL and logs an
		// analytics event.
		if (includeRevealAction) {

			NotificationCompat.Action revealAction = new NotificationCompat.Action(R.drawable.ic_search_white_24dp, context.getString(R.string.Caller_Id), createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_REVEAL, System.currentTimeMillis()));
			builder.addAction(revealAction);
			AnalyticsUtils.callerIdLoginToRevealNotifPosted(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {

			notificationManager.notify(525, builder.build());
			this.saveMissedCallPostTime();
		}
	}

	/**
	 * Posts the multi-call summary. The collapsed view shows the localized plural title and the
	 * count line, and the expanded view shows fullText with one line per call.
	 */
	private void postMissedCallsSummary(Context context, int callsCount, String fullText, boolean includeRevealAction) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			this.createMissedCallChannel(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdMissedCall)
				.setSmallIcon(R.drawable.ic_call_missed_white_24dp)
				.setColor(SettingsLogic.getPrimaryColor())
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.setContentIntent(createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY, 0));

		MissedCallLocalization localization = NotificationsLogic.getInstance().getMissedCallLocalization();
		String title = StringsUtils.capitalizeString(localization.missedCalls);
		// With the en_us table and 3 calls, the pattern "%s missed calls" gives "3 missed calls".
		String text = String.format(localization.missedCallsMessage, callsCount);

		builder.setContentTitle(title);
		builder.setContentText(text);
		// BigTextStyle repeats the count line as the expanded title, with the per-call list
		// beneath it.
		builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(text).bigText(fullText));

		if (includeRevealAction) {

			NotificationCompat.Action revealAction = new NotificationCompat.Action(R.drawable.ic_search_white_24dp, context.getString(R.string.Reveal_callers_id), createReceiverPendingIntent(context, MissedCallsNotificationClickReceiver.ACTION_REVEAL, System.currentTimeMillis()));
			builder.addAction(revealAction);
			AnalyticsUtils.callerIdLoginToRevealNotifPosted(context);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {

			notificationManager.notify(525, builder.build());
			this.saveMissedCallPostTime();
		}
	}

	/**
	 * Read back by getLastMissedCallPost under the same preference key.
	 */
	private void saveMissedCallPostTime() {

		long timeStamp = System.currentTimeMillis();
		FilesUtils.saveToPreferences("missed_call_last_post", timeStamp);
	}

	/**
	 * Removes the missed-call notification. Before O it cancels id 525. From O it deletes the
	 * whole missed-call channel, which also removes its notifications, and the next missed-call
	 * post recreates the channel.
	 */
	public void clearSimplerNotification(Context context) {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				notificationManager.cancel(525);

			else
				notificationManager.deleteNotificationChannel(channelIdMissedCall);
		}
	}

	/**
	 * Loads the stored date once. When nothing is stored, the current time at the first read is
	 * cached without being saved. Later calls keep returning that same moment until
	 * setLastMissedCallDate stores a value.
	 */
	public long getLastMissedCallDate() {

		if (lastMissedCallDateCache == null) {

			long currentTime = System.currentTimeMillis();
			lastMissedCallDateCache = FilesUtils.getLongFromPreferences("missed_call_last_date", currentTime);
		}
		return lastMissedCallDateCache;
	}

	/**
	 * Loads once, with 0 when no id has been stored.
	 */
	public long getLastMissedCallId() {

		if (lastMissedCallIdCache == null)
			lastMissedCallIdCache = FilesUtils.getLongFromPreferences("missed_call_last_id", 0L);

		return lastMissedCallIdCache;
	}

	/**
	 * Not cached, so each call reads preferences and sees the latest saveMissedCallPostTime. It
	 * returns 0 when no post has been recorded.
	 */
	public long getLastMissedCallPost() {

		return FilesUtils.getLongFromPreferences("missed_call_last_post", 0L);
	}

	/**
	 * Picks the texts for the device default locale: the full "language_country" key, then the
	 * bare language, then "en". Example: de_AT gives "de_at", which is absent, then "de", which
	 * gives de_de. A locale with no country yields a key such as "en_", which matches nothing, so
	 * the language step decides.
	 */
	public MissedCallLocalization getMissedCallLocalization() {

		if (localizationsByKey == null)
			localizationsByKey = createLocalizations();

		String localeKey = (Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()).toLowerCase();
		if (localizationsByKey.containsKey(localeKey))
			return (MissedCallLocalization) localizationsByKey.get(localeKey);

		String languageKey = Locale.getDefault().getLanguage().toLowerCase();
		if (localizationsByKey.containsKey(languageKey))
			return (MissedCallLocalization) localizationsByKey.get(languageKey);

		// createLocalizations registers "en" for en_us, so this step catches every language
		// without its own entry.
		String defaultKey = "en".toLowerCase();
		if (localizationsByKey.containsKey(defaultKey))
			return (MissedCallLocalization) localizationsByKey.get(defaultKey);

		// Builds the same English texts as en_us, for a map without an "en" key.
		return new MissedCallLocalization("en_us",
				"en",
				"missed call",
				"missed calls",
				"%s missed calls",
				"Call back",
				"Message",
				"Save");
	}

	/**
	 * Drops the singleton. Its caches and localization map go with it and are rebuilt lazily by
	 * the next instance.
	 */
	@Override
	public void killLogic() {

		instance = null;
	}

	/**
	 * Creates the instance on first use.
	 */
	public static NotificationsLogic getInstance() {

		if (instance == null)
			instance = new NotificationsLogic();

		return instance;
	}

    /**
     * Text priority: the contact name, then "<number> (<caller name>)" from cache only when the
     * caller exists on the server, else the number. A contact with no name shows the number. If
     * the number is null, the text falls back to the private-number string. This uses id 526, so it does not
     * replace missed-call notifications.
     */
    public void postBlockNotification(Context context, String phoneNumber) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.createBlockNumberChannel(context);

        String text = phoneNumber;
        CallLogContact contact = CallLogLogic.getInstance().getCallLogContact(context, phoneNumber);

        if (contact != null) {

            String contactName = contact.getName();
            if (contactName != null && !contactName.isEmpty())
                text = contactName;
        }

        else {

            // Only reached when no contact exists, and only callers marked as existing on the
            // server supply a name.
            Caller caller = CallerIdLogic.getInstance().getCallerFromCache(phoneNumber, System.currentTimeMillis());
            if (caller != null && caller.isExistOnServer()) {

                String name = caller.getName();
                if (name != null && !name.isEmpty())
                    text = String.format("%s (%s)", phoneNumber, name);
            }
        }

        if (text == null)
            text = context.getString(R.string.Private_number);

        Intent clickIntent = new Intent(context, MissedCallsNotificationClickReceiver.class);
        clickIntent.putExtra(MissedCallsNotificationClickReceiver.ARG_POST_TIME, 0);
        clickIntent.setAction(MissedCallsNotificationClickReceiver.ACTION_OPEN_CALL_LOG_HISTORY);
        // Request code 19 keeps this PendingIntent apart from the missed-call ones, which use the
        // same action with code 0, so updating one leaves the other's extras alone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 19, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_call_block_big);

        // The title is a fixed literal rather than a resource, so it does not follow the device
        // language.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdBlockNumber)
                .setContentTitle("Call blocked by Simpler")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_block_white_24dp)
                .setColor(SettingsLogic.getPrimaryColor())
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(526, builder.build());
    }

    /**
     * Posts a duplicate-contacts reminder that opens the merge or backup screen of whichever app
     * kind PackageLogic reports. duplicates must be non-null because comparing it with 1 unboxes
     * it. A count of 1 picks the singular string, and any other count, 0 included, picks the
     * plural.
     */
    public void postMergeDuplicatesNotification(Context context, Integer duplicates) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.createMergeDuplicationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelIdMergeDuplication);

        builder.setContentTitle(context.getString(R.string.Duplicate_Contacts));
        builder.setContentText(String.format(duplicates == 1 ? context.getString(R.string.We_found_d_duplicate_contact) : context.getString(R.string.We_found_d_duplicate_contacts), duplicates));
        builder.setSmallIcon(R.drawable.merge_notification_small);
        builder.setAutoCancel(true);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.about_logo_merge));

        Intent actionActivityIntent = null;
        PackageLogic packageLogic = PackageLogic.getInstance();

        // Checked in order, so the first matching kind wins. If none match, the method returns
        // before posting and before recording the run date.
        if (packageLogic.isContactsApp()) {

            actionActivityIntent = new Intent(context, MergeActivity.class);
            actionActivityIntent.putExtra("merge_activity_called_from", "Service notification");
        }

        else if (packageLogic.isMergeApp()) {

            actionActivityIntent = new Intent(context, MergeAppActivity.class);
            actionActivityIntent.putExtra("merge_activity_called_from", "Service notification");
        }

        else if (packageLogic.isBackupApp()) {

            actionActivityIntent = new Intent(context, BackupAppActivity.class);
            actionActivityIntent.putExtra("launched_from_notification", true);
        }

        if (actionActivityIntent == null)
            return;

        // CLEAR_TASK only works together with NEW_TASK. The pair clears any existing task of the
        // activity before it opens from the notification.
        actionActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, actionActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(actionPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(527, builder.build());

        // Saved once the notification is built, even when no NotificationManager was found to show
        // it.
        FilesUtils.saveToPreferences("last_merge_service_execute_date", System.currentTimeMillis());
    }

    /**
     * Prompts for the draw-over-other-apps permission. The tap opens the system overlay-permission
     * screen for this package, named by a "package:" URI.
     */
    public void postDrawOverPermissionNotification(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            this.createCallerIdChannel(context);

        Intent activityIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        PendingIntent actionPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), PackageLogic.getInstance().getAppAboutIconResId());
        String title = context.getString(R.string.See_who_is_calling_you_in_real_time);
        // The app name from PackageLogic fills the %s of the localized message.
        String message = String.format(context.getString(R.string.Allow_s_draw_over_other_apps), PackageLogic.getInstance().getAppName(context));

        Notification notification = new NotificationCompat.Builder(context, channelIdCallerId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.contact_photo_outline)
                .setLargeIcon(largeIcon)
                .setColor(SettingsLogic.getPrimaryColor())
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(actionPendingIntent)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 528 keeps this apart from the missed-call, block and merge notifications.
        if (notificationManager != null)
            notificationManager.notify(528, notification);
    }

    /**
     * Entry point for missed calls: null or empty input does nothing, one call posts a single-call
     * notification, and more post a summary. Two calls from the same number still take the summary
     * path, with a count of 2.
     */
    public void postMissedCallNotification(Context context, ArrayList<CallLogData> callLogList) {

		if (callLogList == null || callLogList.isEmpty())
			return;

		if (callLogList.size() == 1) {

			CallLogData callData = callLogList.get(0);
			String phoneNumber = callData.getPhoneNumber();

			this.postMissedCallForNumber(context, phoneNumber);
		}

		else {

			this.postMissedCallsGroup(context, callLogList);
		}
	}

	/**
	 * Writes preferences first, then the cache, so getLastMissedCallDate returns the new value
	 * without another read.
	 */
	public void setLastMissedCallDate(long timeStamp) {

		FilesUtils.saveToPreferences("missed_call_last_date", timeStamp);
		this.lastMissedCallDateCache = timeStamp;
	}

	/**
	 * Same store-then-cache order for the id, which getLastMissedCallId then returns directly.
	 */
	public void setLastMissedCallId(long missedCallId) {

		FilesUtils.saveToPreferences("missed_call_last_id", missedCallId);
		this.lastMissedCallIdCache = missedCallId;
	}
}
