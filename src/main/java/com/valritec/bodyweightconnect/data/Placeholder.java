/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.valritec.bodyweightconnect.data;

public class Placeholder {
}
