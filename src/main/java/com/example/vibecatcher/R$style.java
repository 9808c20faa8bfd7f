/*
 * Holds a single integer style ID, the theme constant for this app package.
 */
package com.example.vibecatcher;

public abstract class R$style {
    public static int Theme_PromptLens = 2131821172;
}
