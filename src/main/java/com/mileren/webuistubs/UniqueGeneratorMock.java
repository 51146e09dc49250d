/*
 * Returns the same id "a" on every call, so ids are predictable.
 */
package com.mileren.webuistubs;

public class UniqueGeneratorMock implements UniqueIdGenerator {

    @Override
    public String generateUniqueId() {
        return "a";
    }
}
