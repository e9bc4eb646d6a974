/*
 * Plain holder of two public int fields and a cpuUsage string.
 */
package com.ksyun.player.now.bean;

public class QosBean {

    public int vss;
    public int pss;
    public String cpuUsage;

}
