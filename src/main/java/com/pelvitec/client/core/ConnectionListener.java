package com.pelvitec.client.core;

public interface ConnectionListener {
    
}
