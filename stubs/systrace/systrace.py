#!/usr/bin/env python3
# A stand-in for the SDK's systrace script (no real tracing): it takes the options the app passes,
# sets the device's trace nodes through `adb` (the adb stand-in in stubs/), waits at most a few
# seconds, then writes the HTML file named by -o with the options it was given and the kernel-log
# and logcat lines it read from the device.
# Form: systrace.py --time=T --buf-size=B -o OUT tag...
import argparse, datetime, html, os, shutil, subprocess, sys, time

CAP_SECONDS = 3
TRACING = '/sys/kernel/debug/tracing'


def main():
    ap = argparse.ArgumentParser(description='systrace stand-in')
    ap.add_argument('-o', dest='output', default='trace.html')
    ap.add_argument('--time', type=float, default=5)
    ap.add_argument('--buf-size', default='2048')
    ap.add_argument('categories', nargs='*')
    opts = ap.parse_args()

    here = os.path.dirname(os.path.realpath(__file__))
    adb_path = shutil.which('adb') or os.path.join(os.path.dirname(here), 'adb')
    serial = None

    def adb(*args, check=True):
        cmd = [adb_path] + (['-s', serial] if serial else []) + list(args)
        p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.PIPE, universal_newlines=True)
        if check and p.returncode != 0:
            sys.stderr.write(p.stderr or 'adb failed: %s\n' % ' '.join(cmd))
            sys.exit(1)
        return p.stdout

    # the app passes no serial: with several devices, trace the first one
    online = [l.split()[0] for l in adb('devices').splitlines()[1:] if l.strip().endswith('device')]
    if not online:
        sys.stderr.write('error: no device connected\n')
        return 1
    serial = online[0]
    if len(online) > 1:
        print('systrace: several devices attached, tracing %s' % serial)

    model = adb('shell', 'getprop', 'ro.product.model').strip()
    sdk = adb('shell', 'getprop', 'ro.build.version.sdk').strip()
    wait = max(0.0, min(opts.time, CAP_SECONDS))
    print('Starting tracing (%g seconds, buffer %s KB)' % (opts.time, opts.buf_size))
    sys.stdout.flush()
    adb('shell', 'echo %s > %s/buffer_size_kb; echo 1 > %s/tracing_on' % (int(float(opts.buf_size)), TRACING, TRACING))
    started = datetime.datetime.now()
    time.sleep(wait)
    adb('shell', 'echo 0 > %s/tracing_on' % TRACING)
    print('Tracing completed. Collecting output...')
    kernel = adb('shell', 'dmesg').splitlines()[-100:]
    logcat = adb('logcat', '-d', '-v', 'threadtime', '-t', '200').splitlines()

    rows = [('device', '%s (%s, sdk %s)' % (serial, model, sdk)), ('started', started.strftime('%Y-%m-%d %H:%M:%S')),
            ('time', '%g s (waited %g s)' % (opts.time, wait)), ('buf-size', '%s KB' % opts.buf_size),
            ('categories', ' '.join(opts.categories) or '(none)'), ('command line', ' '.join(sys.argv))]
    out = os.path.abspath(opts.output)
    with open(out, 'w') as f:
        f.write('<!DOCTYPE html>\n<html>\n<head><meta charset="utf-8"><title>Trace %s</title></head>\n<body>\n'
                '<!-- Written by the systrace stand-in (stubs/systrace/systrace.py): device log lines, not a real trace. -->\n'
                '<h1>Trace of %s</h1>\n<table>\n' % (html.escape(serial), html.escape(model or serial)))
        for k, v in rows:
            f.write('<tr><th align="left">%s</th><td>%s</td></tr>\n' % (html.escape(k), html.escape(v)))
        f.write('</table>\n')
        for title, lines in (('Kernel log', kernel), ('Logcat', logcat)):
            f.write('<h2>%s</h2>\n<pre class="trace-data">\n%s\n</pre>\n' % (title, html.escape('\n'.join(lines))))
        f.write('</body>\n</html>\n')
    print('Outputting Systrace results...\n\n    wrote file://%s\n' % out)
    return 0


if __name__ == '__main__':
    sys.exit(main())
