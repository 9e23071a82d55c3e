package ru.galteno.w2w.components;

import java.util.Arrays;
import java.util.List;

/**
 * Названия месяцев в родительном падеже, индекс 0 - январь (как Date.getMonth()).
 */
public class aCalendarMonth {

    public static final List<String> month = Arrays.asList(
            "января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря");
}
