package ru.galteno.w2w.m_caller;

import java.io.File;

import ru.galteno.w2w.SettingsDirectories;

/**
 * Папка модуля под SettingsDirectories.appPath.
 */
public class Settings {

    public static String moduleCallerPath = SettingsDirectories.appPath + "/Caller";

    /**
     * Можно вызывать повторно: создается только отсутствующая папка.
     */
    public static void execute() {
        // Создание папки модуля (которой нет)
        File moduleCallerPathFile = new File(moduleCallerPath);
        if ( !moduleCallerPathFile.exists() ) moduleCallerPathFile.mkdirs();
    }
}
