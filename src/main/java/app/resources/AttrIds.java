/*
 * Holds fixed integer ID constants under readable names; the class is final with a private
 * constructor, so it only serves as a holder of static fields.
 */
package app.resources;

public final class AttrIds
{
    private AttrIds()
    {
    }
    
    public final static int alpha                  = 2130968631 ;
    public final static int elevation              = 2130969044 ;
    public final static int font                   = 2130969147 ;
    public final static int fontProviderAuthority  = 2130969149 ;
    public final static int fontProviderCerts      = 2130969150 ;
    public final static int fontProviderFetchStrategy = 2130969151 ;
    public final static int fontProviderFetchTimeout = 2130969152 ;
    public final static int fontProviderPackage    = 2130969153 ;
    public final static int fontProviderQuery      = 2130969154 ;
    public final static int fontStyle              = 2130969156 ;
    public final static int fontVariationSettings  = 2130969157 ;
    public final static int fontWeight             = 2130969158 ;
    public final static int ttcIndex               = 2130969910 ;
    
    /**
     * Set in the static initializer, so it is not a compile-time constant: other classes read it
     * at run time, while the fields above are copied into their users when compiled.
     */
    public final static int drawerLayoutStyle;

    static
    {
        drawerLayoutStyle = 2130969016;
    }
}
