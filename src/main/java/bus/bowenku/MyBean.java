/*
 * An empty class with no fields or methods.
 */
package bus.bowenku;

public class MyBean
{
	
}
