package com.ib.util;

public interface DebitCardMerchant<T, R> {
    R apply(T t);
}
