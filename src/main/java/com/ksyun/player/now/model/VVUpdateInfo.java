package com.ksyun.player.now.model;

/**
 * The "client" part of the update check reply; no member of it is read.
 */
public class VVUpdateInfo {
}
