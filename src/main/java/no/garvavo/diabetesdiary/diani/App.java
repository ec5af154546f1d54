package no.garvavo.diabetesdiary.diani;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.diani.data.Cryptography;
import no.garvavo.diabetesdiary.diani.data.DianiDataManager;
import no.garvavo.diabetesdiary.diani.data.DianiSharedPreferences;

/**
 * The application class of the manifest: the diary's application with the diani settings and
 * web-service front on top.
 */
public class App extends DiabetesDiaryApplication {
    private static App instance;
    private static DianiSharedPreferences dianiSharedPreferences;
    private static DianiDataManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dianiSharedPreferences = new DianiSharedPreferences(this);
        dataManager = new DianiDataManager(dianiSharedPreferences, new Cryptography(this));
    }

    public static App getInstance() {
        return instance;
    }

    public static DianiDataManager getDataManager() {
        return dataManager;
    }

    public static DianiSharedPreferences getDianiSharedPreferences() {
        return dianiSharedPreferences;
    }
}
