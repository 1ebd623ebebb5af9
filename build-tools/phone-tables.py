#!/usr/bin/env python3
"""Writes the phone-number tables in src/main/res/raw that view/phonenumber reads.

Each *_states.bin is a StateMachineEngine table: big-endian ints magic, version 1, an unused int
and the state count, then the states as shorts. Each *.txt is the list the machine's result
indexes, one entry a line; line 0 stays empty and means "no match".

The machines are digit tries compiled to jump states (0x4000 | value, then ten targets for the
digits 0-9, 0 meaning no match) and term states (the result). A jump's value is kept as the
result when the input ends there or a later digit has no target, so the longest known prefix
wins. State 0 is the root and is never a target.

  phoneformat: numbers starting with 1 (NANP) with at least one more digit get "(3) 3-4", so
               +1 5551234567 shows as (555) 123-4567; other numbers have no pattern.
  phoneflag:   country code -> flag, from CountryPrefix's table (codes starting with 1 go to
               phonenanp); a code shared by several countries gets a flag only where PRIMARY
               names the country.
  phonenanp:   1 + area code -> flag: Canada, the Dominican Republic, Jamaica and Puerto Rico by
               their area codes, the other NANP countries by CountryPrefix's 1xxx prefixes, and the
               United States for every other number starting with 1.

Run from the project root: python3 build-tools/phone-tables.py
"""
import os
import re
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RAW = os.path.join(ROOT, 'src/main/res/raw')
COUNTRY_PREFIX = os.path.join(ROOT, 'src/main/java/com/gartavex/gartavex/view/phonenumber/CountryPrefix.java')

MAGIC_FORMAT = -513478641
MAGIC_FLAG = -241111025
MAGIC_NANP = -1711017969

PRIMARY = {'44': 'United Kingdom'}

NANP_AREAS = {
    'Canada': '204 226 236 249 250 257 263 289 306 343 354 365 367 368 382 387 403 416 418 428 431 '
              '437 438 450 460 468 474 506 514 519 548 579 581 584 587 604 613 639 647 672 683 705 '
              '709 742 753 778 780 782 807 819 825 867 873 879 902 905 942',
    'Dominican Republic': '809 829 849',
    'Jamaica': '658 876',
    'Puerto Rico': '787 939',
}


def country_rows():
    """(name, flag, digits) rows of CountryPrefix.COUNTRY_TABLE; the flags are \\u escapes there."""
    src = open(COUNTRY_PREFIX, encoding='utf-8').read()
    rows = re.findall(r'\{"([^"]+)", "((?:\\u[0-9A-Fa-f]{4})+)", "(\d+)"\}', src)
    return [(n, f.encode('ascii').decode('unicode_escape').encode('utf-16', 'surrogatepass').decode('utf-16'), p)
            for n, f, p in rows]


def compile_trie(entries):
    """entries: {digit prefix: result > 0}. Returns the list of states."""
    trie = {}
    for prefix, value in entries.items():
        node = trie
        for d in prefix:
            node = node.setdefault(d, {})
        node[None] = value

    states = []
    terms = {}

    def emit(node, is_root=False):
        children = {d: n for d, n in node.items() if d is not None}
        value = node.get(None, 0)
        if not children and not is_root:
            if value not in terms:
                terms[value] = len(states)
                states.append(value)
            return terms[value]
        pos = len(states)
        states.append(0x4000 | value)
        states.extend([0] * 10)
        for d, child in sorted(children.items()):
            states[pos + 1 + int(d)] = emit(child)
        return pos

    emit(trie, True)
    assert len(states) < 0x8000 and max(entries.values(), default=0) < 0x4000
    return states


def write_table(name, magic, states, lines):
    with open(os.path.join(RAW, name + '_states.bin'), 'wb') as f:
        f.write(struct.pack('>iiii', magic, 1, 0, len(states)))
        f.write(struct.pack('>%dH' % len(states), *states))
    with open(os.path.join(RAW, name + ('_patterns.txt' if name == 'phoneformat' else '_flags.txt')),
              'w', encoding='utf-8') as f:
        f.write('\n'.join([''] + lines) + '\n')


def main():
    # Formats: "1" followed by at least one digit.
    write_table('phoneformat', MAGIC_FORMAT, compile_trie({'1' + d: 1 for d in '0123456789'}),
                ['(3) 3-4'])

    rows = country_rows()
    by_prefix = {}
    for name, flag, prefix in rows:
        by_prefix.setdefault(prefix, []).append((name, flag))

    # Country codes other than NANP.
    flags, entries = [], {}
    for prefix, countries in sorted(by_prefix.items()):
        if prefix.startswith('1'):
            continue
        if len(countries) > 1:
            countries = [c for c in countries if c[0] == PRIMARY.get(prefix)]
        if countries:
            flags.append(countries[0][1])
            entries[prefix] = len(flags)
    write_table('phoneflag', MAGIC_FLAG, compile_trie(entries), flags)

    # NANP: United States by default, then the other countries by area code.
    names = {n: f for n, f, _ in rows}
    flags = [names['United States']]
    entries = {'1': 1}
    for country, areas in NANP_AREAS.items():
        flags.append(names[country])
        for area in areas.split():
            entries['1' + area] = len(flags)
    for prefix, countries in sorted(by_prefix.items()):
        if prefix.startswith('1') and len(prefix) == 4:
            flags.append(countries[0][1])
            entries[prefix] = len(flags)
    write_table('phonenanp', MAGIC_NANP, compile_trie(entries), flags)


if __name__ == '__main__':
    main()
