package com.zalrolix.wrenda.mode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The default cover, inner and back cover layouts a new book asks for, put where downloaded
 * templates are kept and read in as the app does at start (the bundled template zips are not
 * part of the project).
 */
public final class TestTemplates {

    private static final String SLOTS = "{'normal_nocap':{'photoslots':{'p1':{'x':0.1,'y':0.1,'w':0.8,'h':0.8}},'z_order':['p1']},"
            + "'bleed_nocap':{'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':1}},'z_order':['p1']}}";

    private TestTemplates() {
    }

    public static void install() throws IOException {
        String dir = LayoutTemplateManager.getLayoutTemplateCachePath();
        new File(dir).mkdirs();
        // the second id of each pair is the one a square book asks for
        write(dir, "10001.1", "cover");
        write(dir, "10157.1", "cover");
        write(dir, "1001.1", "inner");
        write(dir, "1018.1", "inner");
        write(dir, "100001.1", "rear");
        write(dir, "100024.3", "rear");
        LayoutTemplateManager.getInstance().restoreLocalDB(true);
    }

    private static void write(String dir, String uid, String type) throws IOException {
        String[] idAndVersion = uid.split("\\.");
        try (FileWriter out = new FileWriter(new File(dir, uid + ".json"))) {
            out.write(("{'id':'" + idAndVersion[0] + "','ver':'" + idAndVersion[1] + "','type':'" + type
                    + "','photo_count':1,'layouts':" + SLOTS + "}")
                    .replace('\'', '"'));
        }
    }
}
