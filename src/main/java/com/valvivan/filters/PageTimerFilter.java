package com.valvivan.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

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
        // Notes whether the chain writes its body as bytes, through the output stream.
        final boolean[] streamed = new boolean[1];
        chain.doFilter(request, new HttpServletResponseWrapper((HttpServletResponse) response) {
            public ServletOutputStream getOutputStream() throws IOException {
                streamed[0] = true;
                return super.getOutputStream();
            }
        });
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        // A body written as bytes, such as a file or an image, is no page: it is left as it is.
        if (streamed[0])
            return;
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
