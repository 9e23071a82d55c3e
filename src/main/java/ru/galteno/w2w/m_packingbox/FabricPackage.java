/*
 * Static factory that builds an AnyPackageModel from its id, title, three sizes and icon.
 */
package ru.galteno.w2w.m_packingbox;

public class FabricPackage {


    public static AnyPackageModel create(int id, String title, int x, int y, int z, String icon) {


        return new AnyPackageModel(id, title, x, y, z, icon);

    }


}
