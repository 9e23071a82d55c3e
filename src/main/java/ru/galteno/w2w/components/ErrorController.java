package ru.galteno.w2w.components;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Запись ошибок модулей в их файлы ошибок.
 */
public class ErrorController {

    // дописывает text в конец файла
    public static void append(File file, String text) {
        try {
            FileWriter writer = new FileWriter(file, true);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
