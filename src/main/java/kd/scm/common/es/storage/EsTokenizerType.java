package kd.scm.common.es.storage;

/**
 * Analyzer of a text property; a blank or unknown stored text is standard.
 */
public enum EsTokenizerType {
    STANDARD("standard", "standard"),
    /** the ngram_analyzer that initIndex puts into the index settings */
    NGRAM("ngram", "ngram_analyzer");

    private final String val;
    private final String analyzer;

    EsTokenizerType(String val, String analyzer) {
        this.val = val;
        this.analyzer = analyzer;
    }

    public String getAnalyzer() {
        return analyzer;
    }

    /**
     * Never returns null: null, blank or unknown text gives STANDARD, unlike EsDataType.fromVal.
     */
    public static EsTokenizerType fromVal(String val) {
        for (EsTokenizerType tokenizerType : values()) {
            if (tokenizerType.val.equals(val)) {
                return tokenizerType;
            }
        }
        return STANDARD;
    }
}
