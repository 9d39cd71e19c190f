#!/usr/bin/env python3
# A stand-in for the SDK's systrace script (no real tracing): it takes the same options, sets the
# device's trace nodes and atrace property through `adb` (the adb stand-in in stubs/), waits at most
# a few seconds, then writes the HTML file named by -o with the options it was given and the
# kernel-log and logcat lines it read from the device.
# Forms: systrace.py --time=T --buf-size=B -o OUT tag...   |   systrace.py --set-tags a,b
#        systrace.py [--no-cpu-sched --cpu-freq ...] --time=T --buf-size=B -o OUT   |   -l
import argparse, datetime, html, os, shutil, subprocess, sys, time

TAGS = {'gfx': 1 << 1, 'input': 1 << 2, 'view': 1 << 3, 'webview': 1 << 4, 'wm': 1 << 5, 'am': 1 << 6,
        'sync': 1 << 7, 'audio': 1 << 8, 'video': 1 << 9, 'camera': 1 << 10, 'hal': 1 << 11, 'app': 1 << 12,
        'res': 1 << 13, 'dalvik': 1 << 14, 'rs': 1 << 15}
KERNEL_TAGS = ['sched', 'freq', 'membus', 'idle', 'disk', 'load', 'sync', 'workq']
CAP_SECONDS = 3
TRACING = '/sys/kernel/debug/tracing'


def main():
    ap = argparse.ArgumentParser(description='systrace stand-in')
    ap.add_argument('-o', dest='output', default='trace.html')
    ap.add_argument('-t', '--time', type=float, default=5)
    ap.add_argument('-b', '--buf-size', default='2048')
    ap.add_argument('-e', '--serial')
    ap.add_argument('-l', '--list-categories', action='store_true')
    ap.add_argument('--set-tags')
    for flag in ('--no-cpu-sched', '--cpu-freq', '--bus-utilization', '--cpu-idle', '--disk', '--cpu-load',
                 '--workqueue', '--no-fix-threads', '--no-fix-tgids', '--no-fix-circular'):
        ap.add_argument(flag, action='store_true')
    ap.add_argument('categories', nargs='*')
    opts, unknown = ap.parse_known_args()

    here = os.path.dirname(os.path.realpath(__file__))
    adb_path = shutil.which('adb') or os.path.join(os.path.dirname(here), 'adb')
    serial = opts.serial or os.environ.get('ANDROID_SERIAL')

    def adb(*args, check=True):
        cmd = [adb_path] + (['-s', serial] if serial else []) + list(args)
        p = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.PIPE, universal_newlines=True)
        if check and p.returncode != 0:
            sys.stderr.write(p.stderr or 'adb failed: %s\n' % ' '.join(cmd))
            sys.exit(1)
        return p.stdout

    if opts.list_categories:
        for t in list(TAGS) + KERNEL_TAGS:
            print('%10s' % t)
        return 0
    if not serial:   # the app never passes a serial: with several devices, trace the first one
        online = [l.split()[0] for l in adb('devices').splitlines()[1:] if l.strip().endswith('device')]
        if not online:
            sys.stderr.write('error: no device connected\n')
            return 1
        serial = online[0]
        if len(online) > 1:
            print('systrace: several devices attached, tracing %s (choose one with -e SERIAL)' % serial)
    if opts.set_tags is not None:
        tags = [t for t in opts.set_tags.split(',') if t]
        bad = [t for t in tags if t not in TAGS]
        if bad:
            sys.stderr.write('unknown tag(s): %s\n' % ','.join(bad))
            return 1
        flags = sum(TAGS[t] for t in tags)
        adb('shell', 'setprop', 'debug.atrace.tags.enableflags', '0x%x' % flags)
        print('Set enabled tags to: %s\n\nYou will likely need to restart the Android framework for the new tags '
              'to take effect:\n\n    adb shell stop\n    adb shell start\n' % ','.join(tags))
        return 0

    kernel_opts = [f.replace('_', '-') for f in ('no_cpu_sched', 'cpu_freq', 'bus_utilization', 'cpu_idle', 'disk',
                                                 'cpu_load', 'workqueue') if getattr(opts, f)]
    model = adb('shell', 'getprop', 'ro.product.model').strip()
    sdk = adb('shell', 'getprop', 'ro.build.version.sdk').strip()
    atrace = adb('shell', 'getprop', 'debug.atrace.tags.enableflags').strip()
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
            ('categories', ' '.join(opts.categories) or '(none)'),
            ('kernel options', ' '.join('--' + k for k in kernel_opts) or '(none)'),
            ('debug.atrace.tags.enableflags', atrace or '(unset)'),
            ('other arguments', ' '.join(unknown) or '(none)'), ('command line', ' '.join(sys.argv))]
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
