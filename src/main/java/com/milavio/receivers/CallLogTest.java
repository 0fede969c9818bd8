package com.milavio.receivers;

/**
 * CallLogReceiver makes one for each phone-state broadcast; it has no members of its own.
 */
class CallLogTest {
}
