package com.ixrivia.xep.cmp;

/**
 * No page master of a page sequence master applies to the page being made.
 */
public class NoPageMasterException extends Exception {

    public NoPageMasterException(String message) {
        super(message);
    }

}
