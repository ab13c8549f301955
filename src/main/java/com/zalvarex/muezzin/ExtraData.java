/*
 * Fixed tables read by the scheduler, the athan service, search, the duas tab and the Hijri
 * converter: calculation methods, athan voices, duas and the Hijri month names.
 */
package com.zalvarex.muezzin;

public class ExtraData {
    /** {name, Fajr angle, Isha angle or minus minutes after Maghrib, optional Maghrib angle}; row 0 matches PrayerCalc's defaults. */
    public static final String[][] METHODS = {
        {"الهيئة المصرية العامة للمساحة", "19.5", "17.5"},
        {"رابطة العالم الإسلامي", "18", "17"},
        {"أم القرى (مكة)", "18.5", "-90"},
        {"جامعة العلوم الإسلامية بكراتشي", "18", "18"},
        {"الجمعية الإسلامية لأمريكا الشمالية", "15", "15"},
        {"معهد الجيوفيزياء بطهران", "17.7", "14", "4.5"}
    };

    /** {name, URL, Fajr URL or ""}. */
    public static final String[][] ADHAN_VOICES = {
        {"آذان مكة", "https://archive.org/download/beautiful-azan-makkah-2022/Beautiful%20Azan%20Makkah%202022.mp3", ""},
        {"آذان المدينة — عبد الباسط", "https://archive.org/download/azan-e-madina-by-qari-abdul-basit/Azan%20e%20Madina%20by%20Qari%20Abdul%20Basit.mp3", ""},
        {"آذان المسجد الأقصى", "https://archive.org/download/azanfrommasjidalaqsa/Azan%20from%20Masjid%20Al%20Aqsa.mp3", ""},
        {"آذان مصري", "https://archive.org/download/most-beautiful-adhan-from-egypt/Most%20beautiful%20Adhan%20from%20Egypt.mp3", ""}
    };

    /** {title, text}. */
    public static final String[][] DUAS = {
        {"دعاء الكرب", "لا إله إلا الله العظيم الحليم، لا إله إلا الله رب العرش العظيم، لا إله إلا الله رب السماوات ورب الأرض ورب العرش الكريم"},
        {"دعاء الهم والحزن", "اللهم إني أعوذ بك من الهم والحزن، والعجز والكسل، والبخل والجبن، وضلع الدين وغلبة الرجال"},
        {"دعاء الخروج من المنزل", "بسم الله، توكلت على الله، ولا حول ولا قوة إلا بالله"},
        {"دعاء السفر", "سبحان الذي سخر لنا هذا وما كنا له مقرنين، وإنا إلى ربنا لمنقلبون"},
        {"دعاء دخول المسجد", "اللهم افتح لي أبواب رحمتك"},
        {"دعاء للوالدين", "رب ارحمهما كما ربياني صغيرًا"},
        {"دعاء جامع", "ربنا آتنا في الدنيا حسنة وفي الآخرة حسنة وقنا عذاب النار"}
    };

    public static final String[] HIJRI_MONTHS = {"المحرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
            "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
}
