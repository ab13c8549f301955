/*
 * Holds fixed Arabic content as constant tables: chapter names, reciter records, grouped
 * remembrance phrases with repeat counts, and a list of recitation passages. There are no methods,
 * so there is no call order to keep, and the only shared state is the arrays themselves, read
 * directly by other code. Some tables pack structure into plain strings (a "|count" suffix, a
 * "surah:start-end" range, a "dua:" prefix), so any code reading them has to split and parse those
 * strings itself.
 */
package com.zalvarex.muezzin;

/**
 * Every field is public static final, but final only fixes the array reference. The elements can
 * still be written, and any write would change the data for every reader in the process.
 */
public class Data {
    /**
     * Holds 114 names in order (eleven rows of ten plus four). The array is zero-based, so chapter
     * number n is at SURAHS[n - 1]. For example, the 2 in RUQYAH's "2:255-255" gives SURAHS[1],
     * which is البقرة.
     */
    public static final String[] SURAHS = {
        "الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام", "الأعراف", "الأنفال", "التوبة", "يونس",
        "هود", "يوسف", "الرعد", "إبراهيم", "الحجر", "النحل", "الإسراء", "الكهف", "مريم", "طه",
        "الأنبياء", "الحج", "المؤمنون", "النور", "الفرقان", "الشعراء", "النمل", "القصص", "العنكبوت", "الروم",
        "لقمان", "السجدة", "الأحزاب", "سبأ", "فاطر", "يس", "الصافات", "ص", "الزمر", "غافر",
        "فصلت", "الشورى", "الزخرف", "الدخان", "الجاثية", "الأحقاف", "محمد", "الفتح", "الحجرات", "ق",
        "الذاريات", "الطور", "النجم", "القمر", "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة",
        "الصف", "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم", "الملك", "القلم", "الحاقة", "المعارج",
        "نوح", "الجن", "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات", "النبأ", "النازعات", "عبس",
        "التكوير", "الانفطار", "المطففين", "الانشقاق", "البروج", "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد",
        "الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق", "القدر", "البينة", "الزلزلة", "العاديات",
        "القارعة", "التكاثر", "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر", "الكافرون", "النصر",
        "المسد", "الإخلاص", "الفلق", "الناس"
    };

    /**
     * Holds 26 rows, each with three strings: a display name, a single-token identifier with no
     * spaces or slashes, and an HTTPS base address. Every non-empty address ends with "/". Some
     * rows leave either the identifier or the address as an empty string, but no row leaves both
     * empty. Any code choosing between the two fields therefore has to check each one for
     * emptiness instead of assuming it is present.
     */
    public static final String[][] RECITERS = {
        {"مشاري راشد العفاسي", "Alafasy_128kbps", "https://server8.mp3quran.net/afs/"},
        {"ماهر المعيقلي", "MaherAlMuaiqly128kbps", "https://server12.mp3quran.net/maher/"},
        {"عبد الباسط عبد الصمد (مرتل)", "Abdul_Basit_Murattal_192kbps", "https://server7.mp3quran.net/basit/"},
        {"عبد الباسط عبد الصمد (مجود)", "Abdul_Basit_Mujawwad_128kbps", ""},
        {"محمد صديق المنشاوي", "Minshawy_Murattal_128kbps", "https://server10.mp3quran.net/minsh/"},
        {"محمود خليل الحصري", "Husary_128kbps", "https://server13.mp3quran.net/husr/"},
        {"سعد الغامدي", "Ghamadi_40kbps", "https://server7.mp3quran.net/s_gmd/"},
        {"أحمد بن علي العجمي", "Ahmed_ibn_Ali_al-Ajamy_128kbps_ketaballah.net", "https://server10.mp3quran.net/ajm/"},
        {"فارس عباد", "Fares_Abbad_64kbps", "https://server8.mp3quran.net/frs_a/"},
        {"ناصر القطامي", "Nasser_Alqatami_128kbps", "https://server6.mp3quran.net/qtm/"},
        {"ياسر الدوسري", "Yasser_Ad-Dussary_128kbps", "https://server11.mp3quran.net/yasser/"},
        {"عبد الرحمن السديس", "Abdurrahmaan_As-Sudais_192kbps", "https://server11.mp3quran.net/sds/"},
        {"سعود الشريم", "Saood_ash-Shuraym_128kbps", "https://server7.mp3quran.net/shur/"},
        {"علي الحذيفي", "Hudhaify_128kbps", "https://server8.mp3quran.net/hthfi/"},
        {"محمد محمود الطبلاوي", "Mohammad_al_Tablaway_128kbps", "https://server12.mp3quran.net/tblawi/"},
        {"إبراهيم الأخضر", "Ibrahim_Akhdar_32kbps", ""},
        {"محمد أيوب", "Muhammad_Ayyoub_128kbps", ""},
        {"صلاح البدير", "Salah_Al_Budair_128kbps", ""},
        {"عبد الله المطرود", "Abdullah_Matroud_128kbps", ""},
        {"علي حجاج السويسي", "Ali_Hajjaj_AlSuesy_128kbps", ""},
        {"أيمن رشدي سويد", "Ayman_Sowaid_64kbps", ""},
        {"محمود علي البنا", "", "https://server8.mp3quran.net/bna/"},
        {"إدريس أبكر", "", "https://server6.mp3quran.net/abkr/"},
        {"عبد الله الجهني", "", "https://server13.mp3quran.net/jhn/"},
        {"بندر بليلة", "", "https://server6.mp3quran.net/balilah/"},
        {"خالد الجليل", "", "https://server10.mp3quran.net/jleel/"}
    };

    /**
     * Holds four groups. In each group, index 0 is a one-element array holding the title, and
     * index 1 holds the entries. Each entry is "text|count", with the repeat count after the pipe.
     * For example, "الله أكبر|34" gives the text الله أكبر and the count 34. Counts run from 1 to
     * 100, and the texts contain no other pipe, so a split on "|" yields exactly two parts. The
     * groups hold 10, 9, 8 and 7 entries.
     */
    public static final String[][][] ADHKAR = {
        { // أذكار الصباح
            {"أذكار الصباح"},
            {"أصبحنا وأصبح الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير|1",
            "اللهم بك أصبحنا وبك أمسينا وبك نحيا وبك نموت وإليك النشور|1",
            "سيد الاستغفار: اللهم أنت ربي لا إله إلا أنت خلقتني وأنا عبدك وأنا على عهدك ووعدك ما استطعت، أعوذ بك من شر ما صنعت، أبوء لك بنعمتك علي وأبوء بذنبي فاغفر لي فإنه لا يغفر الذنوب إلا أنت|1",
            "رضيت بالله ربًا وبالإسلام دينًا وبمحمد صلى الله عليه وسلم نبيًا|3",
            "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم|3",
            "سبحان الله وبحمده|100",
            "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير|10",
            "اللهم إني أسألك علمًا نافعًا ورزقًا طيبًا وعملًا متقبلًا|1",
            "يا حي يا قيوم برحمتك أستغيث، أصلح لي شأني كله ولا تكلني إلى نفسي طرفة عين|1",
            "حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم|7"}
        },
        { // أذكار المساء
            {"أذكار المساء"},
            {"أمسينا وأمسى الملك لله، والحمد لله، لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير|1",
            "اللهم بك أمسينا وبك أصبحنا وبك نحيا وبك نموت وإليك المصير|1",
            "سيد الاستغفار: اللهم أنت ربي لا إله إلا أنت خلقتني وأنا عبدك وأنا على عهدك ووعدك ما استطعت، أعوذ بك من شر ما صنعت، أبوء لك بنعمتك علي وأبوء بذنبي فاغفر لي فإنه لا يغفر الذنوب إلا أنت|1",
            "رضيت بالله ربًا وبالإسلام دينًا وبمحمد صلى الله عليه وسلم نبيًا|3",
            "بسم الله الذي لا يضر مع اسمه شيء في الأرض ولا في السماء وهو السميع العليم|3",
            "أعوذ بكلمات الله التامات من شر ما خلق|3",
            "سبحان الله وبحمده|100",
            "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير|10",
            "حسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم|7"}
        },
        { // أذكار بعد الصلاة
            {"أذكار بعد الصلاة"},
            {"أستغفر الله|3",
            "اللهم أنت السلام ومنك السلام تباركت يا ذا الجلال والإكرام|1",
            "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير، اللهم لا مانع لما أعطيت ولا معطي لما منعت ولا ينفع ذا الجد منك الجد|1",
            "سبحان الله|33",
            "الحمد لله|33",
            "الله أكبر|33",
            "لا إله إلا الله وحده لا شريك له، له الملك وله الحمد وهو على كل شيء قدير|1",
            "اللهم أعني على ذكرك وشكرك وحسن عبادتك|1"}
        },
        { // أذكار النوم
            {"أذكار النوم"},
            {"باسمك اللهم أموت وأحيا|1",
            "اللهم قني عذابك يوم تبعث عبادك|3",
            "باسمك ربي وضعت جنبي وبك أرفعه، إن أمسكت نفسي فارحمها وإن أرسلتها فاحفظها بما تحفظ به عبادك الصالحين|1",
            "اللهم أسلمت نفسي إليك وفوضت أمري إليك ووجهت وجهي إليك وألجأت ظهري إليك رغبة ورهبة إليك، لا ملجأ ولا منجا منك إلا إليك، آمنت بكتابك الذي أنزلت وبنبيك الذي أرسلت|1",
            "سبحان الله|33",
            "الحمد لله|33",
            "الله أكبر|34"}
        }
    };

    /**
     * Each of the 19 rows pairs a title with a reference. Most references have the form
     * "chapter:first-last", with a one-based chapter number. A single verse is written as a range
     * with equal ends, such as "2:255-255", so the parser always finds a dash. The last row
     * instead starts with "dua:" followed by full text whose paragraphs are separated by blank
     * lines. Code must check for that prefix before trying to read the numeric form.
     */
    public static final String[][] RUQYAH = {
        {"سورة الفاتحة (تُكرر سبعًا)", "1:1-7"},
        {"أول سورة البقرة", "2:1-5"},
        {"آية الكرسي", "2:255-255"},
        {"خواتيم سورة البقرة", "2:284-286"},
        {"من سورة آل عمران", "3:18-19"},
        {"من سورة الأعراف", "7:54-56"},
        {"من سورة يونس", "10:81-82"},
        {"من سورة طه", "20:69-69"},
        {"خواتيم سورة المؤمنون", "23:115-118"},
        {"أول سورة الصافات", "37:1-10"},
        {"من سورة الأحقاف", "46:29-32"},
        {"من سورة الرحمن", "55:33-36"},
        {"خواتيم سورة الحشر", "59:21-24"},
        {"أول سورة الجن", "72:1-9"},
        {"سورة الكافرون", "109:1-6"},
        {"سورة الإخلاص", "112:1-4"},
        {"سورة الفلق", "113:1-5"},
        {"سورة الناس", "114:1-6"},
        {"أدعية الشفاء والرقية", "dua:اللهم رب الناس أذهب الباس، اشف أنت الشافي، لا شفاء إلا شفاؤك، شفاءً لا يغادر سقمًا.\n\nبسم الله أرقيك من كل شيء يؤذيك، من شر كل نفس أو عين حاسد، الله يشفيك، بسم الله أرقيك.\n\nأعوذ بكلمات الله التامة من كل شيطان وهامة ومن كل عين لامة.\n\nأسأل الله العظيم رب العرش العظيم أن يشفيني (سبع مرات).\n\nبسم الله (ثلاثًا) أعوذ بالله وقدرته من شر ما أجد وأحاذر (سبع مرات).\n\nاللهم إني أعوذ بوجهك الكريم وكلماتك التامات من شر ما أنت آخذ بناصيته.\n\nحسبي الله لا إله إلا هو عليه توكلت وهو رب العرش العظيم (سبع مرات)."}
    };
}
