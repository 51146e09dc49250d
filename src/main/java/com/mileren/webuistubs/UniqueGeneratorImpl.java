/*
 * Generates install ids as random UUID strings, a new one per call.
 */
package com.mileren.webuistubs;

import java.util.UUID;

public class UniqueGeneratorImpl implements UniqueIdGenerator {

    @Override
    public String generateUniqueId() {
        return UUID.randomUUID().toString();
    }
}
