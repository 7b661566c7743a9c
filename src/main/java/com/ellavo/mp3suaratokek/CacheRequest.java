package com.ellavo.mp3suaratokek;

/** A request to the cache service: the type of Audio234829's pendingRequest, which holds none yet. */
class CacheRequest {
}
