package com.valvivan.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Forms a custom tag that will output a simple bar chart of given percentage.
 */
public class BarChart       
extends TagSupport
{
    /**
     * The color when percentage is lower earlier limit.
     */
    private static final String OKAY_COLOR  = "#009900";
    
    /**
     * The color when percentage is between earlier and later limits.
     */
    private static final String WARN_COLOR  = "#EFEF00";
    
    /**
     * The color when percentage is full of later limit.
     */
    private static final String FULL_COLOR  = "#FF0000";
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This class contains data from the tag container.
     */
    private class BarChartArgs          {
        /** The width in pixels of chart */
        private int     m_width     = -1;
        
        /** The height in pixels of chart */
        private int     m_height    = -1;
        
        /** The percentage as a fraction, where 1 means full */
        private float   m_percent   = -1.0f;        
        
        /** The max value for percentage calculation */
        private float   m_max       = -1.0f;        
        
        /** The current value for percentage calculation */
        private float   m_current   = -1.0f;        
    }
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * The container for this bean, molded from tag container. This is 
     * automatically set.
     */
    private BarChartArgs    m_args      = null;
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the custom tag object's container.
     * 
     * @param   pc      the tag container        
     */
    public void setPageContext(PageContext pc)          {
        super.setPageContext(pc);
        // A fresh set of -1 defaults for each use, so the checks in doStartTag can tell which
        // attributes were given.
        m_args  = new BarChartArgs();
    }   // end of setPageContext() method
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This processes an opening tag.
     * 
     * @return  status of processing
     */
    public int doStartTag()   
    throws JspException                     {       
        // Work out percentage
        if ((m_args.m_max > 0) && (m_args.m_current >= 0))      {
            // A valid max and current always win over any percent attribute. For example, current
            // 45 and max 50 give 0.9, which picks the warning color.
            m_args.m_percent    = m_args.m_current / m_args.m_max;
        }   // end of if Ok
        else if (m_args.m_max == 0)     {
            // Checked only after the branch above, so a zero max fails only when there is nothing
            // to divide by.
            throw new JspException("max must be greater than zero");
        }   // end of if Exception
        else if ((m_args.m_max < 0) 
            && (m_args.m_current < 0) 
            && (m_args.m_percent < 0))  {
            // All three still hold their -1 defaults, so neither way of giving the value was used.
            throw new JspException("Specify either max and current "
                + "or percent");
        }   // end of if Exception
            
        // Truncated toward zero. For example, width 200 and fraction 0.455 give 91. It is not
        // clamped, so a fraction above 1 gives more than the full width.
        int filledWidth = (int) (m_args.m_width * m_args.m_percent);
        String color    = null;
                
        // Checked from the top down so a full bar never falls into the warning band. Exactly 0.9
        // counts as a warning.
        if (m_args.m_percent >= 1)      {
            color   = FULL_COLOR;
        }   // end of if Warning
        else if (m_args.m_percent >= .9f)    {
            color   = WARN_COLOR;
        }   // end of if Warning
        else        {
            color   = OKAY_COLOR;
        }   // end of if Ok
        
        JspWriter out   = pageContext.getOut();
        
        try     {
            out.println("<div align=\"left\" style=\"width: "
                + m_args.m_width
                + "; border: 1px solid black; "
                + "height: " + m_args.m_height + "px; "
                + "background-color: #FFFFFF;\">");
            
            // A zero or negative fill leaves just the empty bordered box.
            if (filledWidth > 0)    {
                out.println("\t<div style=\"width: " + filledWidth + "; "
                    + "height: " + m_args.m_height + "; "
                    + "background-color: " + color + "; "
                    + "top: 0px; left: 0px;" + "\"></div>");
            }   // end of if Ok            
            
            out.println("</div>");
        }   // end of try
        catch (IOException ioex)        {
            // Wrapped because doStartTag may only throw JspException.
            throw new JspException(ioex);
        }   // end of catch

        // The tag has no body to evaluate. All output is written here.
        return SKIP_BODY;
    }   // end of doStartTag() method
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This processes a closing tag.
     * 
     * @return  status of processing
     */
    public int doEndTag()   
    throws JspException                     {       
        // Lets the rest of the page go on being processed.
        return EVAL_PAGE;
    }   // end of doEndTag() method
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the width of the chart.
     * 
     * @param   w      the width     
     */
    public void setWidth(int w)                      {
        // Any value set before setPageContext is dropped.
        if (m_args != null)     {
            m_args.m_width  = w;
        }   // end of if Ok
    }   // end of setWidth() method
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the height of the chart.
     * 
     * @param   h      the height     
     */
    public void setHeight(int h)                      {
        if (m_args != null)     {
            m_args.m_height = h;
        }   // end of if Ok
    }   // end of setHeight() method
    
        
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the percentage value.
     * 
     * @param   p       the percentage value     
     */
    public void setPercent(float p)                 {
        if (m_args != null)     {
            // Takes 0 to 100 and stores a fraction, so 75 becomes 0.75.
            m_args.m_percent    = p / 100.0f;
        }   // end of if Ok
    }   // end of setPercent() method   
        
        
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the maximum value.
     * 
     * @param   max     the maximum value       
     */
    public void setMax(float max)                 {
        if (m_args != null)     {
            m_args.m_max    = max;
        }   // end of if Ok        
    }   // end of setMax() method
    
    
    //////////////////////////////////////////////////////////////////////////////
    /**
     * This sets the current value.
     * 
     * @param   cur     the current value       
     */
    public void setCurrent(float cur)                 {
        if (m_args != null)     {
            m_args.m_current    = cur;
        }   // end of if Ok        
    }   // end of setCurrent() method
}   // end of BarChart class definition
