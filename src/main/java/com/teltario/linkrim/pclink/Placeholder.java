/*
 * Empty package-private class with no fields or methods.
 */
package com.teltario.linkrim.pclink;

class Placeholder 
{
}
