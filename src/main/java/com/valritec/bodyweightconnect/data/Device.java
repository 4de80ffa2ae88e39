/*
 * Lists three enum choices: CPU, NNAPI and GPU.
 */
package com.valritec.bodyweightconnect.data;

public enum Device {

  CPU, NNAPI, GPU
}
