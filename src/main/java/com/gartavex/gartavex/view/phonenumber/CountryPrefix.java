/*
 * Holds a fixed table of countries, each with a flag string and a digit prefix, and a table of
 * other names that point at those country names. When the class loads, the single shared instance
 * copies each table, in order, into Entry and AlternateNames objects. Callers read both arrays
 * through the getters. An alternate name leads to a prefix only when its country string matches an
 * Entry country, for example "Ivory Coast" to "Côte d’Ivoire" to "225". Prefixes are not unique:
 * "1", "44" and "590" each belong to more than one country.
 */
package com.gartavex.gartavex.view.phonenumber;

/**
 * Only the constructor fills the two arrays. Later reads see the same objects, because the fields
 * are set once and the constructor is private.
 */
public class CountryPrefix {

    /**
     * Contains an entry for every country, along with a flag and prefix.
     */
    private static final String[][] COUNTRY_TABLE = {
            {"Afghanistan", "\uD83C\uDDE6\uD83C\uDDEB", "93"},
            {"Albania", "\uD83C\uDDE6\uD83C\uDDF1", "355"},
            {"Algeria", "\uD83C\uDDE9\uD83C\uDDFF", "213"},
            {"Andorra", "\uD83C\uDDE6\uD83C\uDDE9", "376"},
            {"Angola", "\uD83C\uDDE6\uD83C\uDDF4", "244"},
            {"Antigua and Barbuda", "\uD83C\uDDE6\uD83C\uDDEC", "1268"},
            {"Argentina", "\uD83C\uDDE6\uD83C\uDDF7", "54"},
            {"Armenia", "\uD83C\uDDE6\uD83C\uDDF2", "374"},
            {"Aruba", "\uD83C\uDDE6\uD83C\uDDFC", "297"},
            {"Australia", "\uD83C\uDDE6\uD83C\uDDFA", "61"},
            {"Austria", "\uD83C\uDDE6\uD83C\uDDF9", "43"},
            {"Azerbaijan", "\uD83C\uDDE6\uD83C\uDDFF", "994"},
            {"Bahamas", "\uD83C\uDDE7\uD83C\uDDF8", "1242"},
            {"Bahrain", "\uD83C\uDDE7\uD83C\uDDED", "973"},
            {"Bangladesh", "\uD83C\uDDE7\uD83C\uDDE9", "880"},
            {"Barbados", "\uD83C\uDDE7\uD83C\uDDE7", "1246"},
            {"Belarus", "\uD83C\uDDE7\uD83C\uDDFE", "375"},
            {"Belgium", "\uD83C\uDDE7\uD83C\uDDEA", "32"},
            {"Belize", "\uD83C\uDDE7\uD83C\uDDFF", "501"},
            {"Benin", "\uD83C\uDDE7\uD83C\uDDEF", "229"},
            {"Bermuda", "\uD83C\uDDE7\uD83C\uDDF2", "1441"},
            {"Bhutan", "\uD83C\uDDE7\uD83C\uDDF9", "975"},
            {"Bolivia", "\uD83C\uDDE7\uD83C\uDDF4", "591"},
            {"Bosnia and Herzegovina", "\uD83C\uDDE7\uD83C\uDDE6", "387"},
            {"Botswana", "\uD83C\uDDE7\uD83C\uDDFC", "267"},
            {"Brazil", "\uD83C\uDDE7\uD83C\uDDF7", "55"},
            {"British Virgin Islands", "\uD83C\uDDFB\uD83C\uDDEC", "1284"},
            {"Brunei", "\uD83C\uDDE7\uD83C\uDDF3", "673"},
            {"Bulgaria", "\uD83C\uDDE7\uD83C\uDDEC", "359"},
            {"Burkina Faso", "\uD83C\uDDE7\uD83C\uDDEB", "226"},
            {"Burundi", "\uD83C\uDDE7\uD83C\uDDEE", "257"},
            {"Cabo Verde", "\uD83C\uDDE8\uD83C\uDDFB", "238"},
            {"Cambodia", "\uD83C\uDDF0\uD83C\uDDED", "855"},
            {"Cameroon", "\uD83C\uDDE8\uD83C\uDDF2", "237"},
            {"Canada", "\uD83C\uDDE8\uD83C\uDDE6", "1"},
            {"Cayman Islands", "\uD83C\uDDF0\uD83C\uDDFE", "1345"},
            {"Central African Republic", "\uD83C\uDDE8\uD83C\uDDEB", "236"},
            {"Chad", "\uD83C\uDDF9\uD83C\uDDE9", "235"},
            {"Chile", "\uD83C\uDDE8\uD83C\uDDF1", "56"},
            {"China", "\uD83C\uDDE8\uD83C\uDDF3", "86"},
            {"Colombia", "\uD83C\uDDE8\uD83C\uDDF4", "57"},
            {"Comoros", "\uD83C\uDDF0\uD83C\uDDF2", "269"},
            {"Costa Rica", "\uD83C\uDDE8\uD83C\uDDF7", "506"},
            {"Croatia", "\uD83C\uDDED\uD83C\uDDF7", "385"},
            {"Cuba", "\uD83C\uDDE8\uD83C\uDDFA", "53"},
            {"Curaçao", "\uD83C\uDDE8\uD83C\uDDFC", "5999"},
            {"Cyprus", "\uD83C\uDDE8\uD83C\uDDFE", "357"},
            {"Czechia", "\uD83C\uDDE8\uD83C\uDDFF", "420"},
            {"Côte d’Ivoire", "\uD83C\uDDE8\uD83C\uDDEE", "225"},
            {"Democratic Republic of the Congo", "\uD83C\uDDE8\uD83C\uDDE9", "243"},
            {"Denmark", "\uD83C\uDDE9\uD83C\uDDF0", "45"},
            {"Djibouti", "\uD83C\uDDE9\uD83C\uDDEF", "253"},
            {"Dominica", "\uD83C\uDDE9\uD83C\uDDF2", "1767"},
            {"Dominican Republic", "\uD83C\uDDE9\uD83C\uDDF4", "1"},
            {"Ecuador", "\uD83C\uDDEA\uD83C\uDDE8", "593"},
            {"Egypt", "\uD83C\uDDEA\uD83C\uDDEC", "20"},
            {"El Salvador", "\uD83C\uDDF8\uD83C\uDDFB", "503"},
            {"Equatorial Guinea", "\uD83C\uDDEC\uD83C\uDDF6", "240"},
            {"Eritrea", "\uD83C\uDDEA\uD83C\uDDF7", "291"},
            {"Estonia", "\uD83C\uDDEA\uD83C\uDDEA", "372"},
            {"Eswatini", "\uD83C\uDDF8\uD83C\uDDFF", "268"},
            {"Ethiopia", "\uD83C\uDDEA\uD83C\uDDF9", "251"},
            {"Faroe Islands", "\uD83C\uDDEB\uD83C\uDDF4", "298"},
            {"Fiji", "\uD83C\uDDEB\uD83C\uDDEF", "679"},
            {"Finland", "\uD83C\uDDEB\uD83C\uDDEE", "358"},
            {"France", "\uD83C\uDDEB\uD83C\uDDF7", "33"},
            {"French Polynesia", "\uD83C\uDDF5\uD83C\uDDEB", "689"},
            {"Gabon", "\uD83C\uDDEC\uD83C\uDDE6", "241"},
            {"Gambia", "\uD83C\uDDEC\uD83C\uDDF2", "220"},
            {"Georgia", "\uD83C\uDDEC\uD83C\uDDEA", "995"},
            {"Germany", "\uD83C\uDDE9\uD83C\uDDEA", "49"},
            {"Ghana", "\uD83C\uDDEC\uD83C\uDDED", "233"},
            {"Gibraltar", "\uD83C\uDDEC\uD83C\uDDEE", "350"},
            {"Greece", "\uD83C\uDDEC\uD83C\uDDF7", "30"},
            {"Greenland", "\uD83C\uDDEC\uD83C\uDDF1", "299"},
            {"Grenada", "\uD83C\uDDEC\uD83C\uDDE9", "1473"},
            {"Guam", "\uD83C\uDDEC\uD83C\uDDFA", "1671"},
            {"Guatemala", "\uD83C\uDDEC\uD83C\uDDF9", "502"},
            {"Guernsey", "\uD83C\uDDEC\uD83C\uDDEC", "44"},
            {"Guinea", "\uD83C\uDDEC\uD83C\uDDF3", "224"},
            {"Guinea-Bissau", "\uD83C\uDDEC\uD83C\uDDFC", "245"},
            {"Guyana", "\uD83C\uDDEC\uD83C\uDDFE", "592"},
            {"Haiti", "\uD83C\uDDED\uD83C\uDDF9", "509"},
            {"Honduras", "\uD83C\uDDED\uD83C\uDDF3", "504"},
            {"Hong Kong", "\uD83C\uDDED\uD83C\uDDF0", "852"},
            {"Hungary", "\uD83C\uDDED\uD83C\uDDFA", "36"},
            {"Iceland", "\uD83C\uDDEE\uD83C\uDDF8", "354"},
            {"India", "\uD83C\uDDEE\uD83C\uDDF3", "91"},
            {"Indonesia", "\uD83C\uDDEE\uD83C\uDDE9", "62"},
            {"Iran", "\uD83C\uDDEE\uD83C\uDDF7", "98"},
            {"Iraq", "\uD83C\uDDEE\uD83C\uDDF6", "964"},
            {"Ireland", "\uD83C\uDDEE\uD83C\uDDEA", "353"},
            {"Isle of Man", "\uD83C\uDDEE\uD83C\uDDF2", "44"},
            {"Israel", "\uD83C\uDDEE\uD83C\uDDF1", "972"},
            {"Italy", "\uD83C\uDDEE\uD83C\uDDF9", "39"},
            {"Jamaica", "\uD83C\uDDEF\uD83C\uDDF2", "1"},
            {"Japan", "\uD83C\uDDEF\uD83C\uDDF5", "81"},
            {"Jersey", "\uD83C\uDDEF\uD83C\uDDEA", "441534"},
            {"Jordan", "\uD83C\uDDEF\uD83C\uDDF4", "962"},
            {"Kazakhstan", "\uD83C\uDDF0\uD83C\uDDFF", "997"},
            {"Kenya", "\uD83C\uDDF0\uD83C\uDDEA", "254"},
            {"Kiribati", "\uD83C\uDDF0\uD83C\uDDEE", "686"},
            {"Kosovo", "\uD83C\uDDFD\uD83C\uDDF0", "383"},
            {"Kuwait", "\uD83C\uDDF0\uD83C\uDDFC", "965"},
            {"Kyrgyzstan", "\uD83C\uDDF0\uD83C\uDDEC", "996"},
            {"Laos", "\uD83C\uDDF1\uD83C\uDDE6", "856"},
            {"Latvia", "\uD83C\uDDF1\uD83C\uDDFB", "371"},
            {"Lebanon", "\uD83C\uDDF1\uD83C\uDDE7", "961"},
            {"Lesotho", "\uD83C\uDDF1\uD83C\uDDF8", "266"},
            {"Liberia", "\uD83C\uDDF1\uD83C\uDDF7", "231"},
            {"Libya", "\uD83C\uDDF1\uD83C\uDDFE", "218"},
            {"Liechtenstein", "\uD83C\uDDF1\uD83C\uDDEE", "423"},
            {"Lithuania", "\uD83C\uDDF1\uD83C\uDDF9", "370"},
            {"Luxembourg", "\uD83C\uDDF1\uD83C\uDDFA", "352"},
            {"Macao", "\uD83C\uDDF2\uD83C\uDDF4", "853"},
            {"Madagascar", "\uD83C\uDDF2\uD83C\uDDEC", "261"},
            {"Malawi", "\uD83C\uDDF2\uD83C\uDDFC", "265"},
            {"Malaysia", "\uD83C\uDDF2\uD83C\uDDFE", "60"},
            {"Maldives", "\uD83C\uDDF2\uD83C\uDDFB", "960"},
            {"Mali", "\uD83C\uDDF2\uD83C\uDDF1", "223"},
            {"Malta", "\uD83C\uDDF2\uD83C\uDDF9", "356"},
            {"Marshall Islands", "\uD83C\uDDF2\uD83C\uDDED", "692"},
            {"Mauritania", "\uD83C\uDDF2\uD83C\uDDF7", "222"},
            {"Mauritius", "\uD83C\uDDF2\uD83C\uDDFA", "230"},
            {"Mexico", "\uD83C\uDDF2\uD83C\uDDFD", "52"},
            {"Micronesia", "\uD83C\uDDEB\uD83C\uDDF2", "691"},
            {"Moldova", "\uD83C\uDDF2\uD83C\uDDE9", "373"},
            {"Monaco", "\uD83C\uDDF2\uD83C\uDDE8", "377"},
            {"Mongolia", "\uD83C\uDDF2\uD83C\uDDF3", "976"},
            {"Montenegro", "\uD83C\uDDF2\uD83C\uDDEA", "382"},
            {"Montserrat", "\uD83C\uDDF2\uD83C\uDDF8", "1664"},
            {"Morocco", "\uD83C\uDDF2\uD83C\uDDE6", "212"},
            {"Mozambique", "\uD83C\uDDF2\uD83C\uDDFF", "258"},
            {"Myanmar", "\uD83C\uDDF2\uD83C\uDDF2", "95"},
            {"Namibia", "\uD83C\uDDF3\uD83C\uDDE6", "264"},
            {"Nauru", "\uD83C\uDDF3\uD83C\uDDF7", "674"},
            {"Nepal", "\uD83C\uDDF3\uD83C\uDDF5", "977"},
            {"Netherlands", "\uD83C\uDDF3\uD83C\uDDF1", "31"},
            {"New Caledonia", "\uD83C\uDDF3\uD83C\uDDE8", "687"},
            {"New Zealand", "\uD83C\uDDF3\uD83C\uDDFF", "64"},
            {"Nicaragua", "\uD83C\uDDF3\uD83C\uDDEE", "505"},
            {"Niger", "\uD83C\uDDF3\uD83C\uDDEA", "227"},
            {"Nigeria", "\uD83C\uDDF3\uD83C\uDDEC", "234"},
            {"North Korea", "\uD83C\uDDF0\uD83C\uDDF5", "850"},
            {"North Macedonia", "\uD83C\uDDF2\uD83C\uDDF0", "389"},
            {"Norway", "\uD83C\uDDF3\uD83C\uDDF4", "47"},
            {"Oman", "\uD83C\uDDF4\uD83C\uDDF2", "968"},
            {"Pakistan", "\uD83C\uDDF5\uD83C\uDDF0", "92"},
            {"Palau", "\uD83C\uDDF5\uD83C\uDDFC", "680"},
            {"Palestine", "\uD83C\uDDF5\uD83C\uDDF8", "970"},
            {"Panama", "\uD83C\uDDF5\uD83C\uDDE6", "507"},
            {"Papua New Guinea", "\uD83C\uDDF5\uD83C\uDDEC", "675"},
            {"Paraguay", "\uD83C\uDDF5\uD83C\uDDFE", "595"},
            {"Peru", "\uD83C\uDDF5\uD83C\uDDEA", "51"},
            {"Philippines", "\uD83C\uDDF5\uD83C\uDDED", "63"},
            {"Poland", "\uD83C\uDDF5\uD83C\uDDF1", "48"},
            {"Portugal", "\uD83C\uDDF5\uD83C\uDDF9", "351"},
            {"Puerto Rico", "\uD83C\uDDF5\uD83C\uDDF7", "1"},
            {"Qatar", "\uD83C\uDDF6\uD83C\uDDE6", "974"},
            {"Republic of the Congo", "\uD83C\uDDE8\uD83C\uDDEC", "242"},
            {"Romania", "\uD83C\uDDF7\uD83C\uDDF4", "40"},
            {"Russia", "\uD83C\uDDF7\uD83C\uDDFA", "7"},
            {"Rwanda", "\uD83C\uDDF7\uD83C\uDDFC", "250"},
            {"Saint Barthélemy", "\uD83C\uDDE7\uD83C\uDDF1", "590"},
            {"Saint Kitts and Nevis", "\uD83C\uDDF0\uD83C\uDDF3", "1869"},
            {"Saint Lucia", "\uD83C\uDDF1\uD83C\uDDE8", "1758"},
            {"Saint Martin", "\uD83C\uDDF2\uD83C\uDDEB", "590"},
            {"Saint Pierre and Miquelon", "\uD83C\uDDF5\uD83C\uDDF2", "508"},
            {"Saint Vincent and the Grenadines", "\uD83C\uDDFB\uD83C\uDDE8", "1784"},
            {"Samoa", "\uD83C\uDDFC\uD83C\uDDF8", "685"},
            {"San Marino", "\uD83C\uDDF8\uD83C\uDDF2", "378"},
            {"Saudi Arabia", "\uD83C\uDDF8\uD83C\uDDE6", "966"},
            {"Senegal", "\uD83C\uDDF8\uD83C\uDDF3", "221"},
            {"Serbia", "\uD83C\uDDF7\uD83C\uDDF8", "381"},
            {"Seychelles", "\uD83C\uDDF8\uD83C\uDDE8", "248"},
            {"Sierra Leone", "\uD83C\uDDF8\uD83C\uDDF1", "232"},
            {"Singapore", "\uD83C\uDDF8\uD83C\uDDEC", "65"},
            {"Sint Maarten", "\uD83C\uDDF8\uD83C\uDDFD", "1721"},
            {"Slovakia", "\uD83C\uDDF8\uD83C\uDDF0", "421"},
            {"Slovenia", "\uD83C\uDDF8\uD83C\uDDEE", "386"},
            {"Solomon Islands", "\uD83C\uDDF8\uD83C\uDDE7", "677"},
            {"Somalia", "\uD83C\uDDF8\uD83C\uDDF4", "252"},
            {"South Africa", "\uD83C\uDDFF\uD83C\uDDE6", "27"},
            {"South Korea", "\uD83C\uDDF0\uD83C\uDDF7", "82"},
            {"South Sudan", "\uD83C\uDDF8\uD83C\uDDF8", "211"},
            {"Spain", "\uD83C\uDDEA\uD83C\uDDF8", "34"},
            {"Sri Lanka", "\uD83C\uDDF1\uD83C\uDDF0", "94"},
            {"Sudan", "\uD83C\uDDF8\uD83C\uDDE9", "249"},
            {"Suriname", "\uD83C\uDDF8\uD83C\uDDF7", "597"},
            {"Sweden", "\uD83C\uDDF8\uD83C\uDDEA", "46"},
            {"Switzerland", "\uD83C\uDDE8\uD83C\uDDED", "41"},
            {"Syria", "\uD83C\uDDF8\uD83C\uDDFE", "963"},
            {"São Tomé and Príncipe", "\uD83C\uDDF8\uD83C\uDDF9", "239"},
            {"Taiwan", "\uD83C\uDDF9\uD83C\uDDFC", "886"},
            {"Tajikistan", "\uD83C\uDDF9\uD83C\uDDEF", "992"},
            {"Tanzania", "\uD83C\uDDF9\uD83C\uDDFF", "255"},
            {"Thailand", "\uD83C\uDDF9\uD83C\uDDED", "66"},
            {"Togo", "\uD83C\uDDF9\uD83C\uDDEC", "228"},
            {"Tonga", "\uD83C\uDDF9\uD83C\uDDF4", "676"},
            {"Trinidad and Tobago", "\uD83C\uDDF9\uD83C\uDDF9", "1868"},
            {"Tunisia", "\uD83C\uDDF9\uD83C\uDDF3", "216"},
            {"Turkey", "\uD83C\uDDF9\uD83C\uDDF7", "90"},
            {"Turkmenistan", "\uD83C\uDDF9\uD83C\uDDF2", "993"},
            {"Turks and Caicos Islands", "\uD83C\uDDF9\uD83C\uDDE8", "1649"},
            {"Tuvalu", "\uD83C\uDDF9\uD83C\uDDFB", "688"},
            {"Uganda", "\uD83C\uDDFA\uD83C\uDDEC", "256"},
            {"Ukraine", "\uD83C\uDDFA\uD83C\uDDE6", "380"},
            {"United Arab Emirates", "\uD83C\uDDE6\uD83C\uDDEA", "971"},
            {"United Kingdom", "\uD83C\uDDEC\uD83C\uDDE7", "44"},
            {"United States", "\uD83C\uDDFA\uD83C\uDDF8", "1"},
            {"Uruguay", "\uD83C\uDDFA\uD83C\uDDFE", "598"},
            {"Uzbekistan", "\uD83C\uDDFA\uD83C\uDDFF", "998"},
            {"Vanuatu", "\uD83C\uDDFB\uD83C\uDDFA", "678"},
            {"Venezuela", "\uD83C\uDDFB\uD83C\uDDEA", "58"},
            {"Viet Nam", "\uD83C\uDDFB\uD83C\uDDF3", "84"},
            {"Wallis and Futuna", "\uD83C\uDDFC\uD83C\uDDEB", "681"},
            {"Yemen", "\uD83C\uDDFE\uD83C\uDDEA", "967"},
            {"Zambia", "\uD83C\uDDFF\uD83C\uDDF2", "260"},
            {"Zimbabwe", "\uD83C\uDDFF\uD83C\uDDFC", "263"},
            {"Åland Islands", "\uD83C\uDDE6\uD83C\uDDFD", "35818"},
    };

    /**
     * Each row is {other name, country}. The second value must equal a country name in COUNTRY_TABLE
     * exactly, including accents and the curly apostrophe in "Côte d’Ivoire", or it will match no
     * entry. Several names may point to the same country, as "USA" and "America" do.
     */
    private static final String[][] GAlternateNames = {
            {"USA", "United States"},
            {"America", "United States"},
            {"UK", "United Kingdom"},
            {"UAE", "United Arab Emirates"},
            {"Turkiye", "Turkey"},
            {"CAR", "Central African Republic"},
            {"Nippon", "Japan"},
            {"Curacao", "Curaçao"},
            {"Cote d'Ivoire", "Côte d’Ivoire"},
            {"Saint Barthelemy", "Saint Barthélemy"},
            {"Sao Tome and Principe", "São Tomé and Príncipe"},
            {"Aland Islands", "Åland Islands"},
            {"Ivory Coast", "Côte d’Ivoire"},
            {"Vietnam", "Viet Nam"},
            {"Ottoman Empire", "Turkey"},
            {"Abyssinia", "Ethiopia"},
            {"Bechuanaland", "Botswana"},
            {"Benadir", "Somalia"},
            {"Ruanda", "Rwanda"},
            {"Sudanese Republic", "Mali"}
    };

    /**
     * Static fields are set up in source order, so COUNTRY_TABLE and GAlternateNames already hold
     * their rows when this constructor runs. If this line moved above them, the constructor would
     * loop over null and throw a NullPointerException while the class loads. The private
     * constructor means this is the only instance.
     */
    public static final CountryPrefix shared = new CountryPrefix();

    /**
     * Holds one Entry per COUNTRY_TABLE row, at the same index. The array is sized to the table,
     * so every slot is filled and none stays null.
     */
    private Entry[] entries;
    /**
     * Holds one AlternateNames per GAlternateNames row, in table order. An entry here refers to a
     * country by its name string, not by an index into entries.
     */
    private AlternateNames[] alternateNames;

    /**
     * Each loop walks a table once and wraps its rows in objects, so building takes time in step
     * with the table sizes. Nothing is sorted, merged or checked for duplicates. The two rows for
     * "Guernsey" and "Isle of Man" both keep "44" as separate entries.
     */
    private CountryPrefix() {
        entries = new Entry[COUNTRY_TABLE.length];
        int entriesCount = 0;

        // entriesCount is the next free slot. It ends at COUNTRY_TABLE.length, so the array has no null
        // slots.
        for (String[] info : COUNTRY_TABLE) {
            // The Entry constructor reads indexes 0, 1 and 2 of the row. A row with fewer than
            // three strings would throw ArrayIndexOutOfBoundsException while the class loads, and
            // shared would be unusable.
            entries[entriesCount++] = new Entry(info);
        }

        // This array is sized from the other-names table on its own. Its length has nothing to do
        // with the number of countries.
        alternateNames = new AlternateNames[GAlternateNames.length];
        // The counter must go back to 0 here. Otherwise writing would start at
        // COUNTRY_TABLE.length and overrun this shorter array at once.
        entriesCount = 0;

        for (String[] entry : GAlternateNames) {
            // Each row needs at least two strings, because AlternateNames reads indexes 0 and 1.
            // Any extra strings are ignored.
            alternateNames[entriesCount++] = new AlternateNames(entry);
        }
    }

    /**
     * Returns the internal array itself, which all callers of shared also see, so a change to an
     * element shows for everyone. The order matches COUNTRY_TABLE.
     */
    public Entry[] getEntries() {
        return entries;
    }

    /**
     * Like getEntries, this returns the internal array itself, not a copy, so changing a slot
     * changes it for every user of shared. The order follows GAlternateNames, so "USA" comes
     * first.
     */
    public AlternateNames[] getAlternateNames() {
        return alternateNames;
    }

    /**
     * Has private fields, no setters and a private constructor, so only CountryPrefix can create
     * one, and its three values stay as the table gave them.
     */
    public static class Entry {

        private String country;
        private String flag;
        private String prefix;

        /**
         * The row maps by position: index 0 is the country name, 1 the flag and 2 the prefix.
         * Swapping columns in a COUNTRY_TABLE row would silently swap what the getters return.
         */
        private Entry(String[] info) {
            this.country = info[0];
            this.flag = info[1];
            this.prefix = info[2];
        }

        /**
         * Gives the exact name string from the table, accents and punctuation included.
         * Alternate-name lookups must compare against this string exactly.
         */
        public String getCountry() {
            return country;
        }

        /**
         * Gives the flag string exactly as it is stored in the table, with nothing built or
         * checked at run time.
         */
        public String getFlag() {
            return flag;
        }

        /**
         * Gives a prefix as a string of digits, not a number, and the prefixes differ in length:
         * "7" for Russia, "1268" for Antigua and Barbuda. The same prefix can come back for
         * several entries. "1" is shared by Canada, the Dominican Republic, Jamaica, Puerto Rico
         * and the United States, so a lookup by prefix can find more than one country.
         */
        public String getPrefix() {
            return prefix;
        }

    }

    /**
     * Unlike Entry, this class has a public constructor, so code outside CountryPrefix can build
     * more instances from any array of strings. Those extra instances do not become part of the
     * shared array.
     */
    public static class AlternateNames {

        private String alternate;
        private String country;

        /**
         * Index 0 is the other name and index 1 is the country it points to. Nothing here checks
         * that the country exists in COUNTRY_TABLE. An array shorter than two elements throws
         * ArrayIndexOutOfBoundsException.
         */
        public AlternateNames(String[] info) {
            this.alternate = info[0];
            this.country = info[1];
        }

        /**
         * Gives the other name as written, such as "Turkiye" or "Cote d'Ivoire". The plain
         * apostrophe in that last name differs from the curly one in the country name it leads to.
         */
        public String getAlternate() {
            return alternate;
        }

        /**
         * Gives the target country name, which is meant to equal some Entry.getCountry value.
         * "Turkiye" and "Ottoman Empire" both give "Turkey", and through it prefix "90".
         */
        public String getCountry() {
            return country;
        }
    }

}
