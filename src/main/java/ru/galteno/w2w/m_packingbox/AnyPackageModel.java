/*
 * Holds one package type exactly as its constructor received it; nothing changes the fields
 * afterwards, since only getters follow. The three sizes are whole numbers read through getX, getY
 * and getZ.
 */
package ru.galteno.w2w.m_packingbox;

/**
 * Вид упаковочного места из списка сервера: id, название и размеры.
 */
public class AnyPackageModel {

    private int id;
    private String title;
    private int x;
    private int y;
    private int z;
    private String icon;

    public AnyPackageModel(int id, String title, int x, int y, int z, String icon) {
        this.id = id;
        this.title = title;
        this.x = x;
        this.y = y;
        this.z = z;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
