package com.ralvavel.doorbell;

import com.igexin.sdk.PushService;

/**
 * 
 * DemoPushService
 */
public class DemoPushService extends PushService {
}
