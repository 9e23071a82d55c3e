package ru.galteno.w2w.m_docker;

import java.io.File;
import java.io.IOException;

import ru.galteno.w2w.SettingsDirectories;

/**
 * Folders of the module, all under SettingsDirectories.appPath. FTP files arrive in ftp, the send
 * button moves them to outbox, and the upload task moves confirmed files to sended.
 */
public class DockerSettings {


    public static String moduleDockerPath = SettingsDirectories.appPath + "/Docker";
    // В этой папке лежат файлы, пришедшие на планшет по FTP
    public static String ftpPath = SettingsDirectories.appPath + "/Docker/ftp";

    public static String outboxPath = SettingsDirectories.appPath + "/Docker/outbox";

    public static String sendedPath = SettingsDirectories.appPath + "/Docker/sended";

    // Файл для записи ошибок модуля
    public static File errorFile;

    /**
     * Can be called repeatedly: only missing folders are created, and mkdirs also creates any
     * missing parents.
     */
    public static void execute()  {
        // Создание папки модуля (которой нет)
        File moduleDockerPathFile = new File(moduleDockerPath);
        if ( !moduleDockerPathFile.exists() ) moduleDockerPathFile.mkdirs();

        // Создание папки приема файлов по FTP (которой нет)
        File ftpPathFile = new File(ftpPath);
        if ( !ftpPathFile.exists() ) ftpPathFile.mkdirs();

        // Создание папки отправки файлов (которой нет)
        File outboxPathFile = new File(outboxPath);
        if ( !outboxPathFile.exists() ) outboxPathFile.mkdirs();

        // Создание папки отправленных файлов (которой нет)
        File sendedPathFile = new File(sendedPath);
        if ( !sendedPathFile.exists() ) sendedPathFile.mkdirs();

        // Создание файла с ошибками модуля
        createErrorFile();
    }

    private static void createErrorFile() {
        // errorFile is assigned even when the file already exists, so it is non-null after
        // execute() even if createNewFile fails.
        if ( !( errorFile = new File(moduleDockerPath + "/errors.txt") ).exists() ) {
            try {
                errorFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
         }
        if ( !errorFile.canWrite()) errorFile.setWritable(true);
    }


}
