/*
 * Values written for one blockage. The defaults form the error response's payload.
 */
package prilenor;

class Api$BlockageInfo {
    public int id = -1;
    public String name = "";
    public int active = 0;
    public double velFactor = 1;
}
