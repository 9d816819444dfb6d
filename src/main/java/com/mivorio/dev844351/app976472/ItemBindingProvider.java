package com.mivorio.dev844351.app976472;

/**
 * Supplies the item binding helper a list adapter uses for its rows.
 */
public interface ItemBindingProvider {

    ItemBindingUtils getItemBindingUtils();
}
