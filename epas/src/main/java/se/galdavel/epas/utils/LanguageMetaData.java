/*
 * A plain holder: the constructor copies its four arguments into public fields unchecked, so nulls
 * pass through and callers may reassign them later.
 */
package se.galdavel.epas.utils;

/**
 * One language of the StringLibrary and its names.
 */
public class LanguageMetaData {
    public StringLibrary.Languages mLanguageId;
    public String mCultureName;
    public String Iso639_1;
    public String Iso639_2;

    public LanguageMetaData(StringLibrary.Languages languageId, String cultureName, String iso639_1, String iso639_2) {
        mLanguageId = languageId;
        mCultureName = cultureName;
        Iso639_1 = iso639_1;
        Iso639_2 = iso639_2;
    }
}
