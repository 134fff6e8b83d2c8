package com.aldavex.icebreaker.virtuallift

import java.io.Closeable

// Extend CloseableIterator to include the close method
interface CloseableIterator<T> : Iterator<T>, Closeable
