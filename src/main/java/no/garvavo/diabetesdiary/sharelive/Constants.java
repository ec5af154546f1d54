/*
 * Holds the two fixed base endpoint strings for the share-live provider: a default one and a
 * full-flow one.
 */
package no.garvavo.diabetesdiary.sharelive;

public class Constants {
    public static final String PROVIDER_URL_DEFAULT = "https://sharelive-provider.diary.example/CMD/";
    public static final String PROVIDER_URL_FULLFLOW = "https://fullflow-provider.diary.example/CMD/";
}
