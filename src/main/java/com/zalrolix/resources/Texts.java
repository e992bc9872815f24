package com.zalrolix.resources;

/**
 * Text resource ids under their second name; the ids themselves are those of
 * {@link AppResources.DialogTextId}.
 */
public class Texts {

    public static class DialogTextId extends AppResources.DialogTextId {
    }
}
