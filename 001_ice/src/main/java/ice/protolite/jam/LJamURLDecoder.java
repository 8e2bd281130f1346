package ice.protolite.jam;

/**
 * The purpose of this class is to decode strings which are received from a
 * web server protocol into a human readable form.
 */
class LJamURLDecoder {
  /**
   * Pluses become spaces before escapes are decoded, so "%2B" yields a literal '+'. A '%' needs
   * two hex digits after it, or this throws.
   */
  public static String decode(String encodedUrl) {
    int plusIndex;
    int percentIndex;
    String left;
    String right;
    String middle;
    int value;

    // Iterate over the string and remove all '+' sign. Replace it with a ' '.
    while((plusIndex=encodedUrl.indexOf('+'))>=0) {
      left=encodedUrl.substring(0, plusIndex);
      right=encodedUrl.substring(plusIndex+1);
      encodedUrl=new StringBuffer(left).append(" ").append(right).toString();
    }

    // Iterate over the string and look for a '%'. Decode the hexadecimal
    // representation and replace it.
    percentIndex=-1;
    // The search resumes past the inserted character, so "%2541" gives "%41", not "A".
    while((percentIndex=encodedUrl.indexOf('%', percentIndex+1))>=0) {
      left=encodedUrl.substring(0, percentIndex);
      middle=encodedUrl.substring(percentIndex+1, percentIndex+3);
      right=encodedUrl.substring(percentIndex+3);
      value=Integer.parseInt(middle, 16);
      encodedUrl=new StringBuffer(left).append((char)value).append(right).toString();
    }

    return(encodedUrl);
  }
}
