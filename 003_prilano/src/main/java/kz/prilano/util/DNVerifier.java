package kz.prilano.util;

public class DNVerifier {
  public static final char[] INCORRECT_CHARS_IN_GEN = new char[]{'\\','\"',';','+','<','>','\n'};
  
  /**
   * Returns true at the first listed character found; a null str throws NullPointerException.
   */
  public Boolean isHaveIncorrectChar(String str){
    char[] strCharArray=str.toCharArray();
    for(char strChar : strCharArray){
      for(char incorrectChar : INCORRECT_CHARS_IN_GEN){
        if(strChar == incorrectChar) {
          System.out.println("incorrectChar: "+incorrectChar);
          return true;     
        }
      }
    }
    return false;
  }
}
