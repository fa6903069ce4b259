/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.rentebex;

public class AppCompatActivity  {
}
