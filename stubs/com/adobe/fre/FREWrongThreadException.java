// Stands in for the Adobe AIR runtime's Java API, which no registry serves.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
