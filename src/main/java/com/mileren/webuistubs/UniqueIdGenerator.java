/*
 * Supplies the ids under which install runs record their output.
 */
package com.mileren.webuistubs;

public interface UniqueIdGenerator {
    public String generateUniqueId();
}
