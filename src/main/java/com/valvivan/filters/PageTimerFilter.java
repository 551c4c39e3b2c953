package com.valvivan.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class PageTimerFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Wall-clock milliseconds around the whole downstream chain, so later filters and the
        // servlet are both counted.
        long startTime = System.currentTimeMillis();
        chain.doFilter(request, response);
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        // Runs only after the chain has written the page, so this HTML comment ends up after the
        // body.
        response.getWriter().write("<!-- Request took ");
        response.getWriter().write(Long.toString(duration));
        response.getWriter().write("ms -->\n");
    }

    @Override
    public void destroy() {
    }
}
